/*
 * Two account-page sections: a list of followed listings and a notification inbox. Each keeps its
 * fetched result and its error message in remembered state. Each loads through Store.buyerApi
 * inside a LaunchedEffect keyed on Store.token, and draws nothing while its result is still null.
 * Favourite rows hand their line and listing id to the caller's onOpenDetail callback. The inbox
 * marks everything read on the server right after it fetches the list.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnora.fslp.data.FavRow
import com.elnora.fslp.data.NotifyListResp
import com.elnora.fslp.data.ReadBody
import com.elnora.fslp.data.Store
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// 我的收藏（房源关注）：关注后这里列出，下架标「已下架」。
@Composable
fun FavoritesSection(onOpenDetail: (String, String) -> Unit) {
    var list by remember { mutableStateOf<List<FavRow>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // Keying on Store.token reruns the fetch whenever the token changes. The next two lines exit
    // without any API call when no phone or no token is stored.
    LaunchedEffect(Store.token) {
        val phone = Store.phone ?: return@LaunchedEffect
        if (Store.token == null) return@LaunchedEffect
        try { list = Store.buyerApi.favorites(Store.bearer(), phone).favorites } catch (e: Exception) { err = e.message ?: "加载失败" }
    }
    // Until the favorites call succeeds, this section emits nothing at all.
    val rows = list ?: return
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionTitle("我的收藏（${rows.size}）")
        if (rows.isEmpty()) {
            MsgCard("暂无收藏：详情页点「关注」，逛到的房先收进来慢慢比")
        } else rows.forEach { r ->
            Surface(Modifier.clickable { onOpenDetail(r.line, r.listing_id) }, shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surface) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        Text(r.community ?: r.listing_id, fontWeight = FontWeight.Bold, fontSize = 14.sp, modifier = Modifier.weight(1f))
                        // Any status other than exactly "live", including null, is shown as
                        // delisted.
                        Text(if (r.status=="live") "在架" else "已下架", fontSize = 11.sp,
                            color = if (r.status=="live") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // The branch follows the listing line. Rent uses r.rent per month. Biz
                    // listings not in "sale" mode (mode null counts) show price per month. Biz
                    // sale and every other line format price with Fmt.wan. A null amount gives
                    // null, which then drops out of meta.
                    val priceStr = when {
                        r.line == "rent" -> r.rent?.let { "$it 元/月" }
                        r.line == "biz" && r.mode != "sale" -> r.price?.let { "$it 元/月" }   // 生意默认租
                        r.line == "biz" -> r.price?.let { Fmt.wan(it) }
                        else -> r.price?.let { Fmt.wan(it) }
                    }
                    // listOfNotNull skips missing parts, and rooms 0 or area 0.0 count as missing.
                    // For example, district "A", "3000 元/月", rooms 2 and area 0.0 give "A · 3000
                    // 元/月 · 2室".
                    val meta = listOfNotNull(r.district, priceStr, r.rooms?.takeIf{it>0}?.let{"${it}室"}, r.area?.takeIf{it>0.0}?.let{"${Fmt.round(it)}㎡"}).joinToString(" · ")
                    Text(meta, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        // The error box is drawn under the rows, so it shows only once a list has loaded.
        err?.let { ErrorBox(it) }
    }
}

// 通知收件箱：进页即全部已读。
@Composable
fun NotifySection() {
    var data by remember { mutableStateOf<NotifyListResp?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Store.token) {
        val phone = Store.phone ?: return@LaunchedEffect
        if (Store.token == null) return@LaunchedEffect
        try {
            // notifyRead runs only if notifyList succeeded. The data shown was fetched before the
            // read call, so unread counts and highlights still reflect the earlier state.
            data = Store.buyerApi.notifyList(Store.bearer(), phone)
            // 拉下来即标已读。
            Store.buyerApi.notifyRead(Store.bearer(), ReadBody(Store.phone ?: ""))
        } catch (e: Exception) { err = e.message ?: "加载失败" }
    }
    val r = data ?: return
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The unread figure appears in the title only when it is positive.
        val t = if (r.unread > 0) "消息（${r.items.size} · 未读 ${r.unread}）" else "消息（${r.items.size}）"
        SectionTitle(t)
        // Only the first 20 items are drawn, while the title counts all of them. Items with read
        // == 0 get the primaryContainer background.
        if (r.items.isEmpty()) {
            MsgCard("暂无消息：意向被接受/拒绝、约看与签约动态都会在这里提醒")
        } else r.items.take(20).forEach { n ->
            Surface(shape = RoundedCornerShape(10.dp),
                color = if (n.read == 0) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        Text(n.title, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        // created_at is treated as seconds and multiplied by 1000 to get the
                        // milliseconds that Date expects.
                        Text(SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(n.created_at * 1000L)),
                            fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Text(n.body, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        err?.let { ErrorBox(it) }
    }
}
