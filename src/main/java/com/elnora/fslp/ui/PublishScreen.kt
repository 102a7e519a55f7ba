/*
 * Runs the listing flow as a five-step wizard whose fields live in the shared PublishDraft object
 * rather than in local state. A snapshotFlow over the draft fields hands every change to
 * persistOnChange, so a half-filled form survives leaving the screen. The bottom bar advances
 * through the steps, and the last step submits to bizPublish or publish depending on the line. A
 * non-blank listingId in the draft switches the screen to the finished view, which offers photo
 * uploads and clears the draft for a new listing.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnora.fslp.data.AiCopyResp
import com.elnora.fslp.data.BizPublishBody
import com.elnora.fslp.data.PublishBody
import com.elnora.fslp.data.PublishResp
import com.elnora.fslp.data.RefPrice
import com.elnora.fslp.data.Store
import kotlinx.coroutines.launch

/** 挂牌分步标题；PublishNextStepLabel 读下一步的标题。 */
internal val STEP_TITLES = listOf("类型", "位置", "房屋", "价格", "验真提交")

/** 挂牌 Tab：分步填写 → 提交验真 → 补实拍图。草稿随改随存（PublishDraft）。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PublishScreen(modifier: Modifier = Modifier, onPreviewListings: () -> Unit, onViewMyListings: () -> Unit) {
    val d = PublishDraft
    remember { d.ensureLoaded() }   // 恢复上次草稿，之后每次改动都写回 Store
    LaunchedEffect(Unit) {
        // Only the fields in this list are observed; changing a draft field outside it emits
        // nothing.
        snapshotFlow {
            listOf<Any?>(d.step, d.line, d.district, d.street, d.community, d.rooms, d.halls, d.baths,
                d.area, d.floorCur, d.floorTotal, d.price, d.deposit, d.bizKind, d.bizMode,
                d.deedNo, d.listingId, d.listingLine, d.verifyCode)
        }.collect(persistOnChange(d))
    }
    LaunchedEffect(CitySession.code) { CitySession.loadDistricts() }
    // Streets are reloaded whenever the district changes, with an empty string when no district is
    // chosen.
    LaunchedEffect(d.district) { CitySession.loadStreets(d.district ?: "") }

    // Kept as a State object because PublishSubmitLabel receives the object itself.
    val busy = remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    var res by remember { mutableStateOf<PublishResp?>(null) }
    var ref by remember { mutableStateOf<RefPrice?>(null) }
    var mediaMsg by remember { mutableStateOf<String?>(null) }
    val ai = remember { mutableStateOf<AiCopyResp?>(null) }
    val aiErr = remember { mutableStateOf<String?>(null) }
    val aiBusy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // 挂牌须登录：房源绑在登录手机号上
    val logged = Store.token != null && Store.phone != null
    val last = STEP_TITLES.lastIndex
    // Clamped so that a stored step outside 0..4 cannot index past STEP_TITLES.
    val step = d.step.coerceIn(0, last)
    val done = d.listingId.isNotBlank()
    // 出售（含商业出售）按万元填，出租按元/月填；提交与 AI 文案都折成元
    val wan = d.line == "sale" || (d.line == "biz" && d.bizMode == "sale")
    // For example, a sale price of "120.5" becomes 1,205,000 yuan, a rent of "3500" stays 3500,
    // and text that does not parse gives 0.
    val yuan = ((d.price.toDoubleOrNull() ?: 0.0) * (if (wan) 10000 else 1)).toLong()
    fun px(v: Long) = if (wan) Fmt.wan(v) else "$v 元/月"

    LaunchedEffect(step, d.line, d.community, d.district) {
        // The reference price is fetched only on the price step. It is fetched again when the
        // line, community or district changes, and a failed call leaves ref null so no card is
        // shown.
        if (step != 3) return@LaunchedEffect
        ref = try { Store.api.refPrice(d.line, CitySession.code, d.community.trim(), d.district ?: "") } catch (_: Exception) { null }
    }

    fun submit() {
        busy.value = true; err = null
        scope.launch {
            try {
                val phone = Store.phone ?: ""
                val area = d.area.toDoubleOrNull() ?: 0.0   // 未填的面积、户型按 0 送出，由服务端判缺
                // 商业走 bizPublish；其答复的 id 折成 listing_id，与出售/出租同样处理
                val r = if (d.line == "biz") Store.api.bizPublish(Store.bearer(), BizPublishBody(phone, CitySession.code,
                    d.bizKind, d.bizMode, d.district ?: "", d.community.trim(), area, d.floorText, yuan, street = d.street),
                ).let { PublishResp(listing_id = it.id, line = "biz", verify_code = it.verify_code, error = it.error, hint = it.hint) }
                else Store.api.publish(Store.bearer(), PublishBody(d.line, CitySession.code, d.district ?: "", d.street,
                    d.community.trim(), d.rooms ?: 0, d.halls, d.baths, area, d.floorText,
                    if (d.line == "sale") yuan else 0, if (d.line == "rent") yuan else 0, d.deposit, d.deedNo.trim(), phone))
                // A reply without an id counts as a failure even when it carries no error.
                val id = r.listing_id
                if (r.error != null || id.isNullOrBlank()) err = "挂牌失败：" +
                    (profileErr(r.error, r.hint) ?: r.hint ?: r.error ?: "未返回房源号")
                else { res = r; d.listingId = id; d.listingLine = r.line ?: d.line; d.verifyCode = r.verify_code ?: "" }
            } catch (e: Exception) { err = "挂牌失败：${e.message ?: "网络异常"}" } finally { busy.value = false }
        }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(title = { Text(if (done) "挂牌完成" else "挂牌 · ${STEP_TITLES[step]}") }, navigationIcon = {
                // 分步中为上一步；完成页为关闭（清空草稿）
                if (done) PublishTopBarIconButton { res = null; mediaMsg = null; d.clear() }
                else if (step > 0) PublishTopBarIconButton { d.step = step - 1 }
            })
        },
        bottomBar = {
            if (!done) Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically,
            ) {
                if (step < last) {
                    TextButton(onClick = { d.step = step + 1 }) { PublishNextStepLabel(d) }
                    // The text button and the icon button both advance one step; the last step
                    // shows the submit button instead.
                    PublishBottomBarIconButton { d.step = step + 1 }
                } else {
                    // Submitting needs a logged-in user with a phone, and is disabled while a
                    // submit is running.
                    Button(onClick = ::submit, enabled = logged && !busy.value) { PublishSubmitLabel(busy) }
                }
            }
        },
    ) { pad ->
        Column(Modifier.padding(pad).verticalScroll(rememberScrollState()).imePadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (done) {
                SectionTitle("已提交挂牌")
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The server's status is appended only when the reply is still held, so after
                    // the draft is restored it is omitted.
                    Text("房源 ${d.listingId} · ${Fmt.lineName(d.listingLine)}" + (res?.status?.let { " · $it" } ?: ""), fontSize = 13.sp)
                    if (d.verifyCode.isNotBlank()) VerifyChip(d.verifyCode)
                }
                res?.pipeline?.forEach { Text("· ${it.step}：${it.status}", fontSize = 12.sp) }
                res?.risks?.forEach { MsgCard("风险提示：$it") }
                SectionTitle("补充实拍图")
                ListingMediaActions(d.listingLine, d.listingId, onMsg = { mediaMsg = it }, onRefresh = {})
                mediaMsg?.let { MsgCard(it) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = onPreviewListings) { Text("看在架房源") }
                    OutlinedButton(onClick = onViewMyListings) { Text("管理我的房源") }
                }
                TextButton(onClick = { res = null; mediaMsg = null; d.clear() }) { Text("再挂一套") }
            } else when (step) {
                0 -> {
                    SectionTitle("挂什么")
                    Chips(listOf("sale" to "卖房", "rent" to "出租", "biz" to "商业"), d.line) { d.line = it }
                    if (d.line == "biz") {
                        Chips(listOf("shop", "office", "apart", "farm", "yard").map { it to Fmt.bizKind(it) }, d.bizKind) { d.bizKind = it }
                        Chips(listOf("sale" to "出售", "rent" to "租赁"), d.bizMode) { d.bizMode = it }
                    }
                }
                1 -> {
                    Text("城市：${CitySession.name}", fontSize = 13.sp)
                    // Changing the district clears the street, so a street from another district
                    // is not kept.
                    DistrictDropdown(d.district ?: "", { d.district = it; d.street = "" }, CitySession.districts,
                        label = "区县", allCity = false, modifier = Modifier.fillMaxWidth())
                    if (d.district != null) DistrictDropdown(d.street, { d.street = it }, CitySession.streets,
                        label = "街道", allCity = false, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(d.community, { d.community = it }, Modifier.fillMaxWidth(),
                        label = { Text("小区名称") }, singleLine = true)
                }
                2 -> {
                    // Rooms may stay null, while halls and baths fall back to 0 when cleared.
                    if (d.line != "biz") Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        NumField("室", d.rooms) { d.rooms = it }
                        NumField("厅", d.halls) { d.halls = it ?: 0 }
                        NumField("卫", d.baths) { d.baths = it ?: 0 }
                    }
                    DecField("面积（㎡）", d.area) { d.area = it }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        NumField("所在楼层", d.floorCur) { d.floorCur = it }
                        NumField("总楼层", d.floorTotal) { d.floorTotal = it }
                    }
                }
                3 -> {
                    DecField(if (wan) "总价（万元）" else "月租（元）", d.price) { d.price = it }
                    // Deposit terms are offered only for plain rentals, not for commercial leases.
                    if (d.line == "rent") Chips(listOf("押一付一", "押一付三", "押二付一").map { it to it }, d.deposit) { d.deposit = it }
                    ref?.let { r ->
                        if (r.error == null && r.n > 0) MsgCard("参考价（附近 ${r.n} 套）：均价 ${px(r.avg)} · ${px(r.low)} ~ ${px(r.high)}")
                        else MsgCard("暂无参考价")
                    }
                    OutlinedButton(enabled = !aiBusy.value, onClick = {
                        aiBusy.value = true; aiErr.value = null
                        scope.launch {
                            // The helper receives the three state holders and writes the reply,
                            // the error and the finished flag into them.
                            aiCopyRequest(d.line, d.district, d.street, d.community, d.rooms, d.area, d.floorText, yuan, ai, aiErr, aiBusy)
                        }
                    }) { Text(if (aiBusy.value) "AI 撰写中…" else "AI 写文案") }
                    aiErr.value?.let { ErrorBox(it) }
                    ai.value?.let { a ->
                        if (a.error != null) ErrorBox(a.hint ?: a.error)
                        else MsgCard(listOfNotNull(a.title, a.body, a.tags.takeIf { it.isNotEmpty() }?.joinToString(" "),
                            a.wechat?.let { "朋友圈：$it" }).joinToString("\n"))
                    }
                }
                else -> {
                    // Commercial listings skip the deed number.
                    if (d.line != "biz") OutlinedTextField(d.deedNo, { d.deedNo = it }, Modifier.fillMaxWidth(),
                        label = { Text("不动产权证号（验真用）") }, singleLine = true)
                    if (!logged) Text("挂牌需先登录（「我的」页手机号验证码登录），房源绑在登录手机号上。",
                        fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // Shown below every step, including the finished view.
            err?.let { ErrorBox(it) }
        }
    }
}

@Composable
private fun Chips(options: List<Pair<String, String>>, sel: String, pick: (String) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (k, v) -> FilterChip(sel == k, { pick(k) }, { Text(v) }) }
    }
}

@Composable
private fun DecField(label: String, v: String, set: (String) -> Unit) {
    // Keeps only digits and dots, at most 10 characters.
    OutlinedTextField(v, { set(it.filter { c -> c.isDigit() || c == '.' }.take(10)) }, Modifier.fillMaxWidth(), label = { Text(label) },
        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
}

@Composable
private fun RowScope.NumField(label: String, v: Int?, set: (Int?) -> Unit) {
    // Keeps at most three digits, and an empty field gives null; typing "12a3" yields 123.
    OutlinedTextField(v?.toString() ?: "", { set(it.filter(Char::isDigit).take(3).toIntOrNull()) }, Modifier.weight(1f),
        label = { Text(label) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
}
