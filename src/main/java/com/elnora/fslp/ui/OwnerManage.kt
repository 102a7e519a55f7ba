/*
 * Renders the owner's side of the app: viewings booked on the owner's homes, and a management list
 * of the owner's listings with price change, relist or bump, and take-down. ManageListingsSection
 * keeps the listings map, error, message and price-dialog state in remembered MutableState
 * objects. It passes those same objects to the loader, the row content and the suspend actions,
 * which write their results back into them. Every change is sent to the server first, and only
 * then is the matching row patched in the local map by id, without reloading the list.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnora.fslp.data.BumpBody
import com.elnora.fslp.data.MeTour
import com.elnora.fslp.data.OwnerPriceBody
import com.elnora.fslp.data.OwnerRow
import com.elnora.fslp.data.OwnerStatusBody
import com.elnora.fslp.data.Store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import kotlin.math.roundToLong

/**
 * Shows the total booking count in the title but draws cards for at most the first 20 tours. An
 * empty list shows a hint card instead.
 */
@Composable
fun OwnerToursSection(tours: List<MeTour>) {
    SectionTitle("约看我的房（${tours.size}）")
    if (tours.isEmpty()) {
        MsgCard("还没有人约看：把房源信息和实拍图补齐，曝光会明显变好")
        return
    }
    tours.take(20).forEach { t ->
        Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.primaryContainer) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // When community is null, the listing_id is shown in its place.
                    Text(
                        "${t.community ?: t.listing_id} · ${Fmt.lineName(t.line)}",
                        fontWeight = FontWeight.Bold,
                        fontSize = 14.sp,
                        modifier = Modifier.weight(1f),
                    )
                    // Only "scheduled" and "done" are translated; any other status string is shown
                    // as it is.
                    Text(
                        when (t.status) {
                            "scheduled" -> "待接待"
                            "done" -> "已看房"
                            else -> t.status
                        },
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 11.sp,
                    )
                }
                // A null phone drops out through filterNotNull, so name "A", no phone and slot
                // "10:00" gives "看房人 A 时段 10:00".
                Text(
                    listOf("看房人 " + t.name, t.phone?.let { "（$it）" }, "时段 " + t.slot)
                        .filterNotNull()
                        .joinToString(" "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
                Text(
                    "买家号码经平台脱敏（匿名转接口径）：约看时段直接在小区接待即可",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.sp,
                )
            }
        }
    }
}

@Composable
fun ManageListingsSection(onOpenDetail: (category: String, id: String) -> Unit) {
    // Null means not yet loaded; once loaded, the map is keyed by category, such as "sale", "rent"
    // or "biz".
    val rowsState = remember { mutableStateOf<Map<String, List<OwnerRow>>?>(null) }
    // The delegated var reads the state, while the state object itself is what gets handed to the
    // helpers that write to it.
    var rows by rowsState
    val errState = remember { mutableStateOf<String?>(null) }
    val err by errState
    val msgState = remember { mutableStateOf<String?>(null) }
    var msg by msgState
    // 改价对话框：(房源, 分类)
    val priceDialogState = remember { mutableStateOf<Pair<OwnerRow, String>?>(null) }
    var priceDialog by priceDialogState
    val scope = rememberCoroutineScope()

    val phone = Store.phone
    // Without a phone the section draws nothing and never starts a load.
    if (phone == null) return

    fun load() = ListingManagerActions.loadListings(scope, phone, rowsState, errState)

    // The Unit key runs the load once when the section enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        load()
    }
    SectionTitle("名下房源管理")
    // A failed load sets only the error, so rows stays null and the Loading indicator keeps
    // showing below the error box.
    err?.let { ErrorBox(it) }
    msg?.let { MsgCard(it) }
    val sections = rows
    if (sections == null) {
        Loading();return
    }
    // Only these three keys are read, in this order, and any other category in the map is skipped.
    // For example, {"rent": [a], "sale": [b]} yields [("sale", b), ("rent", a)].
    val all = listOf("sale", "rent", "biz").flatMap { c -> sections[c].orEmpty().map { c to it } }
    if (all.isEmpty()) {
        MsgCard("还没有挂牌房源：点底部「挂牌」免费发一套")
        return
    }
    all.forEach { (category, it) ->
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            // Gets the same state objects as this section, so its actions update this list,
            // message and dialog directly.
            ManageListingsSectionContent(category, it, scope, phone, msgState, rowsState, errState, priceDialogState)
        }
    }

    // 改价对话框
    priceDialog?.let { (l, line) ->
        var input by remember { mutableStateOf("") }
        // The text state is remembered inside the let, so it leaves composition when the dialog
        // closes and each reopening starts empty. A listing counts as rental if it has a positive
        // rent or its mode is "rent".
        val isRent = l.rent > 0 || l.mode == "rent"
        AlertDialog(
            onDismissRequest = { priceDialog = null },
            title = { Text("改价 · ${l.community ?: l.id}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // For rentals, price is shown when rent is 0.
                    Text(
                        if (isRent) "当前月租 ${if (l.rent > 0) l.rent else l.price} 元/月，填新租金（元）"
                        else "当前总价 ${Fmt.wan(l.price)}，填新总价（万元，可小数）",
                        fontSize = 13.sp,
                    )
                    OutlinedTextField(value = input, onValueChange = { input = it },
                        label = { Text(if (isRent) "月租（元）" else "总价（万元）") },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Decimal,
                            imeAction = ImeAction.Done),
                        singleLine = true)
                }
            },
            confirmButton = {
                Button(onClick = {
                    val v = input.trim().toDoubleOrNull()
                    if (v == null || v <= 0) { priceDialog = null; return@Button }
                    val price = if (isRent) v.roundToLong() else (v * 10000).roundToLong()
                    scope.launch {
                        // Input that is blank, not a number, or not positive closes the dialog
                        // without any request. Rent is taken in yuan and sale price in units of
                        // 10,000 yuan, so "350.5" for a sale becomes 3505000 and "2500" for a
                        // rental stays 2500.
                        try {
                            // line is the category paired with the row when the dialog was opened.
                            Store.api.ownerPrice(Store.bearer(), OwnerPriceBody(phone, line, l.id, price))
                            // Every category list is scanned for the id. A rental update sets both
                            // rent and price to the new value.
                            rows = rows?.mapValues { (_, rr) ->
                                rr.map { r ->
                                    if (r.id != l.id) r
                                    else if (isRent) r.copy(rent = price, price = price)
                                    else r.copy(price = price)
                                }
                            }
                            msg = "已改价：${if (isRent) "$price 元/月" else Fmt.wan(price)}"
                        } catch (e: Exception) {
                            // An exception without a message sets msg to null, which hides the
                            // message card.
                            msg = e.message
                        }
                        // The dialog closes after both success and failure.
                        priceDialog = null
                    }
                }) { Text("保存") }
            },
            dismissButton = {
                TextButton(onClick = { priceDialog = null }) { Text("取消") }
            },
        )
    }
}

object ListingManagerActions {
    fun loadListings(
        scope: CoroutineScope,
        phone: String,
        rows: MutableState<Map<String, List<OwnerRow>>?>,
        err: MutableState<String?>,
    ) {
        // Runs in the caller's scope. On success it does not clear an earlier error, and on
        // failure it leaves rows unchanged.
        scope.launch {
            try {
                rows.value = Store.api.ownerListings(Store.bearer(), phone).listings
            } catch (e: Exception) {
                err.value = e.message ?: "加载失败"
            }
        }
    }
}

/** 行内主按钮的文字：已下架的是「上架」，其余是「刷新曝光」。 */
@Composable
fun RowScope.RelistOrBumpLabel(row: OwnerRow) {
    if (row.status == "off") Text("上架") else OwnerManageLabels.bump(this)
}

/** 已下架的房源重新上架；其余刷新曝光（bump，回执带已用 / 剩余次数）。 */
suspend fun RelistOrBump(
    row: OwnerRow,
    phone: String,
    line: String,
    msg: MutableState<String?>,
    rows: MutableState<Map<String, List<OwnerRow>>?>,
) {
    // Relisting goes through setListingStatus with "live". When a bump reply is not ok, the
    // message falls back from hint to error to a fixed text.
    try {
        if (row.status == "off") {
            setListingStatus(phone, line, row, "live", "已上架", msg, rows)
        } else {
            val r = Store.api.bump(Store.bearer(), BumpBody(phone, line, row.id))
            // For example, ok with used 2 and left 1 shows "已刷新曝光（已用 2 次，剩 1 次）".
            msg.value = if (r.ok) "已刷新曝光（已用 ${r.used} 次，剩 ${r.left} 次）" else (r.hint ?: r.error ?: "刷新失败")
        }
    } catch (e: Exception) {
        // Failures from either branch end here with only the message set, so the list keeps its
        // old status.
        msg.value = e.message
    }
}

/**
 * Sets the listing to "off" on the server and in the local list. Any failure is turned into the
 * message.
 */
suspend fun TakeDownListing(
    phone: String,
    line: String,
    row: OwnerRow,
    msg: MutableState<String?>,
    rows: MutableState<Map<String, List<OwnerRow>>?>,
) {
    try {
        setListingStatus(phone, line, row, "off", "已下架", msg, rows)
    } catch (e: Exception) {
        msg.value = e.message
    }
}

/** 上架 / 下架共用：改服务端状态，再把列表里同 id 的行就地改掉。 */
private suspend fun setListingStatus(
    phone: String,
    line: String,
    row: OwnerRow,
    status: String,
    done: String,
    msg: MutableState<String?>,
    rows: MutableState<Map<String, List<OwnerRow>>?>,
) {
    // If this call throws, the local rows and message are not touched and the caller handles the
    // exception.
    Store.api.ownerStatus(Store.bearer(), OwnerStatusBody(phone, line, row.id, status))
    // A null map stays null. A matching id is updated in every category list.
    rows.value = rows.value?.mapValues { (_, v) ->
        v.map { r -> if (r.id == row.id) r.copy(status = status) else r }
    }
    msg.value = done
}
