/*
 * Renders a housing search screen that serves as the main tab when onBack is null, or as a pushed
 * list for one line ("sale", "rent" or "biz"). All filters live in remembered Compose state.
 * Effects keyed on the city, the district and every filter reload districts, streets, the site
 * banner and the listings whenever a key changes. Rent and sale filters are passed to the API. The
 * biz price range and the keyword filter are applied on the client. The chip row and text field
 * only write state, which restarts the fetch, and the result feeds a LazyColumn that shows
 * loading, empty or card rows.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnora.fslp.data.Listing
import com.elnora.fslp.data.LiveStats
import com.elnora.fslp.data.SiteInfo
import com.elnora.fslp.data.Store

/**
 * Each pair holds the value passed to the API and its label. "default" is never sent, because it
 * becomes null at fetch time, and it is left out of the pick options; the chip's clear entry
 * selects it.
 */
private val SORTS = listOf("default" to "综合", "newest" to "最新", "price_asc" to "价格↑", "price_desc" to "价格↓")
private val BIZ_KINDS = listOf("shop" to "商铺", "office" to "写字楼", "apart" to "公寓", "farm" to "农房", "yard" to "整院")
/**
 * Option values run "1" to "7", where "7" is the 7-and-up bucket; the chip label also shows any
 * rooms value of 7 or more as that bucket.
 */
private val ROOM_OPTS = (1..6).map { "$it" to "${it}室" } + ("7" to "7室+")
// 价格档位；出售=万元，出租=元/月
private val SALE_LO = listOf(50, 80, 100, 150, 200, 250, 300, 400, 500, 800)
/**
 * Sale tiers are in units of 10,000 yuan and are multiplied into yuan before becoming chip values,
 * so 150 becomes the value "1500000".
 */
private val SALE_HI = listOf(100, 150, 200, 250, 300, 400, 500, 800, 1000, 1500)
/**
 * Rent tiers are already in yuan per month and are used unchanged as values.
 */
private val RENT_LO = listOf(1000, 1500, 2000, 2500, 3000, 4000, 5000)
private val RENT_HI = listOf(1500, 2000, 3000, 4000, 5000, 8000, 10000)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ListScreen(
    modifier: Modifier,
    line: String,
    initialDistrict: String?,
    bLow: Long?,                 // 预算条带入的价格区间
    bHigh: Long?,
    onBack: (() -> Unit)?,
    onOpenDetail: (String) -> Unit,
) {
    // With no back callback, the screen acts as the main tab: it shows the brand header, the live
    // banner and a retryable error card, and its title does not name a line.
    val isTab = onBack == null
    var district by remember { mutableStateOf(initialDistrict ?: "") }
    var sort by remember { mutableStateOf("default") }
    var street by remember { mutableStateOf("") }
    var rooms by remember { mutableStateOf<Int?>(null) }
    var bizKind by remember { mutableStateOf<String?>(null) }   // 商业：业态
    var bizMode by remember { mutableStateOf<String?>(null) }   // 商业：sale/rent 切换
    // lo and hi always hold yuan, whatever unit the chips display.
    var lo by remember { mutableStateOf(bLow) }                  // 价格区间 元（预算条带入初值）
    var hi by remember { mutableStateOf(bHigh) }
    var q by remember { mutableStateOf("") }
    var list by remember { mutableStateOf<List<Listing>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // Bumped by the error card's retry. It is a key of both the site effect and the listing
    // effect, so both rerun even when no filter changed.
    var retryKey by remember { mutableStateOf(0) }
    var site by remember { mutableStateOf<SiteInfo?>(null) }
    var live by remember { mutableStateOf<LiveStats?>(null) }

    // 价格单位 wan：出售恒为万；商业按 bizMode 切换（rent 为元）
    val wan = line == "sale" || (line == "biz" && bizMode != "rent")

    // 城市切换 → 清区县+街道 → 重拉区县；区县变 → 清街道 → 重拉街道
    val lastCity = remember { mutableStateOf(CitySession.code) }
    val lastDist = remember { mutableStateOf(district) }
    // Districts are reloaded on every run, including the first, not only after a change.
    LaunchedEffect(CitySession.code) {
        if (lastCity.value != CitySession.code) {
            district = ""; street = ""; lastCity.value = CitySession.code
        }
        CitySession.loadDistricts()
    }
    // Same guard for the district: the first run keeps street, and loadStreets is called even when
    // district is blank.
    LaunchedEffect(district) {
        if (lastDist.value != district) { street = ""; lastDist.value = district }
        CitySession.loadStreets(district)
    }
    // 站点栏：切城/重试后刷新
    LaunchedEffect(CitySession.ready, CitySession.code, retryKey) {
        // Only the tab shows the banner, and only after the city session is ready; errors leave
        // site and live as they were.
        if (!isTab || !CitySession.ready) return@LaunchedEffect
        try {
            site = Store.api.siteInfo()
            // A live_bar of "0" skips the stats call. LiveBanner checks the same switch, so the
            // banner stays hidden either way.
            live = if (site?.live_bar?.trim() == "0") null else Store.api.liveStats(CitySession.code)
        } catch (_: Exception) { /* 站点栏失败忽略 */ }
    }

    // Any filter change, including each keystroke in q, cancels the running fetch and starts a new
    // one. The early return leaves list and err untouched.
    LaunchedEffect(CitySession.ready, CitySession.code, district, street, sort, rooms, bizKind, bizMode, lo, hi, q, retryKey) {
        if (!CitySession.ready || CitySession.code.isBlank()) return@LaunchedEffect
        val api = Store.api; val c = CitySession.code
        // Clearing list shows Loading during every fetch. On failure list stays null, so the
        // spinner remains under the error message. err is cleared only after a success.
        list = null
        try {
            // Blank district or street becomes null so unset filters are omitted. The biz call
            // receives no price, rooms or sort, which is why its price range is filtered below.
            val d = district.takeIf { it.isNotBlank() }; val st = street.takeIf { it.isNotBlank() }
            var res = when (line) {
                // 区县/街道/价格/户型/排序 下推服务端
                "rent" -> api.rentListings(c, d, st, lo, hi, rooms, sort.takeIf { it != "default" })
                "biz" -> api.bizListings(c, bizKind, bizMode, d, st).list
                else -> api.saleListings(c, d, st, lo, hi, rooms, sort.takeIf { it != "default" })
            }
            // 商业线价格区间在客户端筛选
            if (line == "biz") res = res.filter { (lo == null || it.price >= lo!!) && (hi == null || it.price <= hi!!) }
            // 本地关键词过滤
            q.trim().takeIf { it.isNotBlank() }?.let { kw ->
                res = res.filter { l -> listOf(l.community, l.street, l.district).any { !it.isNullOrBlank() && it.contains(kw) } }
            }
            // Each item's line is overwritten with the current line so rows and detail know which
            // line they came from.
            list = res.map { it.copy(line = line) }; err = null
        } catch (e: Exception) {
            // 吃掉异常，显示"连不上服务器"
            err = "连不上服务器（${Store.baseUrl}）：${e.message ?: "网络异常"}"
        }
    }

    // The tab title is fixed; a pushed list is titled from the line name.
    Scaffold(topBar = {
        TopAppBar(title = { Text(if (isTab) "找房" else (Fmt.lineName(line) + "列表")) },
            navigationIcon = { if (!isTab) TextButton(onClick = { onBack?.invoke() }) { Text("‹ 返回") } })
    }) { pad ->
        Column(modifier.fillMaxSize().padding(pad)) {
            if (isTab) { BrandHeader(); LiveBanner(live, site?.live_bar) }
            // 统一筛选条（横滑）
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Picking a district changes a key of the street effect, which clears street and
                // reloads the street options.
                DistrictChip(district, { district = it }, CitySession.districts)
                if (district.isNotBlank()) {        // 街道仅在选了区县后有意义
                    // The street chip is hidden until a district is chosen.
                    PickChip(street.ifBlank { "街道" }, street.isNotBlank(),
                        CitySession.streets.map { it to it }, { street = it }, "不限街道")
                }
                if (line != "biz") {            // 商业无标准户型，隐藏
                    PickChip(rooms?.let { if (it >= 7) "7室+" else "${it}室" }
                        ?: "户型", rooms != null, ROOM_OPTS, { rooms = it.toIntOrNull() })
                }
                // In wan mode the label divides yuan by 10,000 with integer division, so lo =
                // 1,500,000 reads "≥150万". Otherwise it shows plain yuan.
                PickChip(lo?.let { if (wan) "≥${it / 10000}万" else "≥${it}元" } ?: "下限",
                    lo != null, (if (wan) SALE_LO else RENT_LO).map {
                        (if (wan) it.toLong() * 10000 else it.toLong()).toString() to
                            (if (wan) "${it}万" else "${it}元")
                    }, { lo = it.toLongOrNull()
                        // Keeps lo ≤ hi by dropping the other bound: choosing lo = 3,000,000 while
                        // hi = 2,000,000 clears hi.
                        if (lo != null && hi != null && lo!! > hi!!) hi = null })
                PickChip(hi?.let { if (wan) "≤${it / 10000}万" else "≤${it}元" } ?: "上限",
                    hi != null, (if (wan) SALE_HI else RENT_HI).map {
                        (if (wan) it.toLong() * 10000 else it.toLong()).toString() to
                            (if (wan) "${it}万" else "${it}元")
                    }, { hi = it.toLongOrNull()
                        // The mirror rule: a new hi below lo clears lo.
                        if (lo != null && hi != null && lo!! > hi!!) lo = null })
                if (line != "biz") {            // 商业不排序，隐藏
                    // A blank pick maps back to "default". Unknown sort values fall back to the
                    // default label.
                    PickChip(SORTS.firstOrNull { it.first == sort }?.second ?: "综合",
                        sort != "default", SORTS.filter { it.first != "default" },
                        { sort = it.ifBlank { "default" } }, "综合")
                }
            }
            // The biz line adds a second chip row for business kind and sale/rent mode.
            if (line == "biz") {            // 业态 + 出售/租赁
                Row(Modifier.padding(horizontal = 16.dp).horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Tapping the selected kind again clears it, so no kind filter is sent.
                    BIZ_KINDS.forEach { (k, v) ->
                        FilterChip(selected = bizKind == k,
                            onClick = { bizKind = if (bizKind == k) null else k }, label = { Text(v) })
                    }
                    // A null mode counts as sale for units (wan), so only "rent" switches labels
                    // to yuan. Any toggle resets both price bounds.
                    listOf("sale" to "出售", "rent" to "租赁").forEach { (k, v) ->
                        FilterChip(selected = bizMode == k,
                            onClick = { bizMode = if (bizMode == k) null else k
                                lo = null; hi = null }, label = { Text(v) })  // 组合切换价格语义变，清区间
                    }
                }
            }
            // The keyword is matched on community, street and district of the fetched rows, with
            // no extra API parameter; the fetch still reruns on each edit.
            OutlinedTextField(q, { q = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                label = { Text("小区/路名/关键词") }, singleLine = true)
            // 错误：主 Tab 显示可重试的错误面板
            err?.let {
                // The tab gets a card whose retry bumps retryKey; a pushed list shows a plain
                // error box with no retry.
                if (isTab) ConnErrorCard(it, Modifier.padding(horizontal = 16.dp)) { retryKey++ }
                else ErrorBox(it, Modifier.padding(16.dp))
            }
            // The weight lets the list take the height left over after the header, filters and
            // error.
            LazyColumn(Modifier.weight(1f),
                contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                when {
                    // Null covers both an in-flight fetch and a failed one.
                    list == null -> item { Loading() }
                    // An unopened city shows its empty-city card; an open one says nothing matched.
                    list!!.isEmpty() -> item {
                        if (!CitySession.opened) EmptyCityCard() else MsgCard("暂无符合条件的房源，换个筛选条件试试")
                    }
                    else -> items(list!!, key = { it.id }) { ListingCard(it) { onOpenDetail(it.id) } }
                }
            }
        }
    }
}

// ── 站点栏：实时指标 + 意向金托管 ──
@Composable
private fun LiveBanner(s: LiveStats?, liveBar: String?) {
    // Returns before any layout when stats are missing or the site switch is "0".
    if (s == null || liveBar?.trim() == "0") return   // 无数据/关闭开关静默
    val c = s.live
    // Missing per-line counts, or a missing live block, count as zero: sale 3, rent null, biz 2
    // gives 5.
    val total = (c?.sale ?: 0) + (c?.rent ?: 0) + (c?.biz ?: 0)
    val escrowTxt = if (s.escrow_count > 0) {
        // Amounts of 10,000 or more go through Fmt.wan; smaller ones print as plain yuan, so 8000
        // shows "8000 元".
        val amt = if (s.escrow_total >= 10000) Fmt.wan(s.escrow_total) else "${s.escrow_total} 元"
        "$amt（${s.escrow_count} 笔）"
    } else "暂无"
    // 扁平数据条
    Surface(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        // The banner is a single small line summarising active listings, today's new listings,
        // held escrow and tour count.
        Text(
            "本站在架 $total 套 · 今日新挂牌 ${s.new_today} 套 · 监管中意向金 $escrowTxt · 已约看 ${s.tour_count} 组",
            Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }
}
