/*
 * Renders a listing's detail page: it loads the listing per id, shows and toggles the signed-in
 * buyer's favorite from the top bar, and hosts the offer and tour-booking dialogs. DetailScreen
 * owns the page state and passes several holders to DetailScreenBody, which reads and sets them.
 * The dialogs report back through callbacks that set the shared toast and clear their own show
 * flag. OwnerReviewBadge fetches an owner's review summary on its own, and TourDialog loads time
 * slots and posts a booking.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnora.fslp.data.FavToggleBody
import com.elnora.fslp.data.ListingDetail
import com.elnora.fslp.data.ReviewSummary
import com.elnora.fslp.data.Store
import com.elnora.fslp.data.TourBody
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetailScreen(
    modifier: Modifier,
    line: String,
    id: String,
    onBack: () -> Unit,
) {
    // Each value is kept both as a MutableState object, so it can be handed to DetailScreenBody,
    // and as a delegated var for local use; both point at the same state.
    val detailState = remember { mutableStateOf<ListingDetail?>(null) }
    var detail by detailState
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState
    val showTourState = remember { mutableStateOf(false) }
    var showTour by showTourState
    // 买家出价
    val showOfferState = remember { mutableStateOf(false) }
    var showOffer by showOfferState
    val toastState = remember { mutableStateOf<String?>(null) }
    var toast by toastState
    var favOn by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on id only, so a new id reloads the listing but a new line alone does not. On failure
    // detail keeps its prior value, and err gets the exception message or a fixed fallback text
    // when the message is null.
    LaunchedEffect(id) {
        try {
            // Overwrites listing.line with this screen's line, so the listing passed on to the offer
            // dialog always carries the line it was opened under.
            detail = Store.api.listingDetail(line, id).let { it.copy(listing = it.listing.copy(line = line)) }
        } catch (e: Exception) { err = e.message ?: "加载失败" }
    }

    // 收藏态：进入拉一次（已登录才调）
    LaunchedEffect(id, Store.token) {
        // Runs only when both token and phone are set; when signed out or when the query fails,
        // favOn keeps its current value.
        if (Store.token != null && Store.phone != null) {
            try {
                favOn = Store.buyerApi.favHas(Store.bearer(), Store.phone ?: "", line, id).on
            } catch (_: Exception) {}
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(detail?.listing?.community ?: "") },
                navigationIcon = {
                    TextButton(onClick = onBack) { Text("←") }
                },
                actions = {
                    // 关注入口：顶栏 ☆/★（点击翻转收藏）
                    FavTopAction(on = favOn, onClick = {
                        scope.launch {
                            // A tap while signed out does nothing, with no toast or prompt.
                            if (Store.token == null || Store.phone == null) { return@launch }
                            try {
                                val phone = Store.phone ?: ""
                                // Takes the server's answer after the toggle; on failure the star
                                // keeps its old state and the error shows as the toast.
                                favOn = Store.buyerApi.favToggle(Store.bearer(), FavToggleBody(phone, line, id)).on
                            } catch (e: Exception) { toast = e.message }
                        }
                    })
                }
            )
        },
    ) { p ->
        // When the load fails, detail stays null, so only the error box and the top bar are
        // shown. The toast shows as the tour button's label.
        DetailScreenBody(p, line, errState, detailState, showOfferState, showTourState, toastState)
    }

    // 出价弹窗
    if (showOffer) {
        // With no loaded listing this returns from DetailScreen itself, so the tour dialog block
        // below is also skipped in this composition while showOffer is true.
        val ld = detail?.listing ?: return
        OfferDialog(
            line = line,
            listing = ld,
            onDismiss = { showOffer = false },
            onDone = { msg -> toast = msg; showOffer = false },
        )
    }

    // 预约看房弹窗
    if (showTour) TourDialog(
        line = line,
        listingId = id,
        onDismiss = { showTour = false },
        onBooked = { msg -> toast = msg; showTour = false },
    )
}

// ─── 顶栏收藏按钮 ─────────────
@Composable
private fun FavTopAction(on: Boolean, onClick: () -> Unit) {
    // Only the star and label change with on; what a tap does is up to the caller.
    TextButton(onClick = onClick) {
        Text(
            if (on) "★ 已关注" else "☆ 关注",
            fontSize = 13.sp,
            color = MaterialTheme.colorScheme.primary,
        )
    }
}

// ─── 业主履约徽标 ────────────────────
@Composable
fun OwnerReviewBadge(ownerPhone: String) {
    // summary is remembered without a key, so after ownerPhone changes the previous owner's
    // summary stays shown until the new fetch succeeds, and stays if it fails.
    var summary by remember { mutableStateOf<ReviewSummary?>(null) }
    LaunchedEffect(ownerPhone) {
        try { summary = Store.buyerApi.reviewOf(ownerPhone) } catch (_: Exception) {}
    }
    // null（加载中/网络错）→ 不显示徽标
    summary?.let { s ->
        if (s.count == 0) {
            Text("业主履约：新业主，尚无成交评价", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            // For example, avg 4.5, count 12 and good_pct 90 render as "业主履约：4.5 星 / 12 单 · 好评
            // 90%".
            Text(
                "业主履约：${s.avg} 星 / ${s.count} 单 · 好评 ${s.good_pct}%",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Collects a slot, a name and an 11-digit phone and posts them as a TourBody; on success onBooked
 * gets a fixed message and the caller closes the dialog.
 */
@Composable
private fun TourDialog(line: String, listingId: String, onDismiss: () -> Unit, onBooked: (String) -> Unit) {
    var slots by remember { mutableStateOf(listOf<String>()) }
    var slot by remember { mutableStateOf<String?>(null) }
    var name by remember { mutableStateOf("") }
    // 登录了默认带入 phone，未登录可手填 11 位
    var phone by remember { mutableStateOf(Store.phone ?: "") }
    var err by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // 已登录时电话固定为本人手机号
    val logged = Store.token != null && Store.phone != null
    // This runs on every recomposition while signed in, so phone always matches Store.phone.
    if (logged) phone = Store.phone!!
    LaunchedEffect(Unit) {
        // Slots are fetched once per dialog opening. On failure the list stays empty, so no chip
        // shows and confirm cannot enable, since slot stays null.
        try { slots = Store.api.tourSlots(line).slots } catch (_: Exception) { /* 静默 */ }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("预约看房") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.imePadding()) {
                Text("时段", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Only the first four slots become chips; the selected chip is found by string
                    // equality with slot.
                    slots.take(4).forEach { t ->
                        FilterChip(selected = slot == t, onClick = { slot = t }, label = { Text(t) })
                    }
                }
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("姓名") }, singleLine = true)
                // Manual input drops non-digits and is cut to 11 characters: pasting
                // "138-0013-8000 9" keeps "13800138000".
                OutlinedTextField(
                    value = phone,
                    onValueChange = { if (!logged) phone = it.filter { c -> c.isDigit() }.take(11) },
                    label = { Text(if (logged) "手机（已绑定）" else "手机（11 位）") }, singleLine = true,
                    enabled = !logged, readOnly = logged,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Done),
                )
                if (!logged) Text("登录后约看会绑定本人手机号，更防冒名（「我的」页可登录）", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                err?.let { ErrorBox(it) }
            }
        },
        confirmButton = {
            val ok = !busy && slot != null && name.isNotBlank() && phone.length == 11
            Button(onClick = {
                busy = true; err = null
                scope.launch {
                    // Setting busy before the launch keeps confirm disabled during the request.
                    // The finally block clears busy on both success and failure, and a failure's
                    // message shows in the ErrorBox above.
                    try {
                        Store.api.bookTour(line, Store.bearer(), TourBody(listing_id = listingId, name = name, phone = phone, slot = slot ?: ""))
                        onBooked("已预约看房")
                    } catch (e: Exception) { err = e.message } finally { busy = false }
                }
            }, enabled = ok) { Text(if (busy) "提交中…" else "确认") }
        },
        dismissButton = { Button(onClick = onDismiss) { Text("取消") } },
    )
}
