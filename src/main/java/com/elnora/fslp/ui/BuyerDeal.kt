/*
 * Shows the buyer-side deal screens: a dialog for placing an intent deposit, a list of intents the
 * user sent or received, and a list of e-contracts with sign and filing state. The dialog turns
 * the typed offer into yuan, estimates the deposit locally through estimateIntentAmount, and hands
 * submission to OfferJob. Each section loads from Store.buyerApi with the bearer token and the
 * logged-in phone, and reloads when the token changes or its reload counter is bumped. Card
 * actions post a status change or launch a job, show any error inside the card, and then call the
 * reload callback.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnora.fslp.data.ContractRow
import com.elnora.fslp.data.IntentRow
import com.elnora.fslp.data.IntentStatusBody
import com.elnora.fslp.data.IntentsResp
import com.elnora.fslp.data.Listing
import com.elnora.fslp.data.Store

import kotlinx.coroutines.launch

/** 状态中文 */
fun intentStatusText(s: String): String = when (s) {
    "pending_pay" -> "待支付"
    "escrow" -> "监管中"
    "accepted" -> "已接受"
    "rejected" -> "已拒绝·退款"
    "cancelled" -> "已撤回·退款"
    else -> s
}

/** 本地估算意向金（出价以元计） */
fun estimateIntentAmount(line: String, l: Listing, offer: Long): Long = when (line) {
    "sale" -> maxOf(20_000L, offer * 2 / 100)   // 售：出价 2%（下限 2 万）
    "biz" -> if (l.mode == "sale") maxOf(20_000L, offer * 2 / 100) else l.price
    else -> l.rent                               // 租/合租：一个月租金
}

/** 出意向对话框。已登录：输入出价 → 本地估算意向金；未登录：提示登录 */
@Composable
fun OfferDialog(line: String, listing: Listing, onDismiss: () -> Unit, onDone: (String) -> Unit) {
    // Raw text as typed; the field keeps only digits and dots, at most 10 characters.
    val offer = remember { mutableStateOf("") }
    val err = remember { mutableStateOf<String?>(null) }
    // True while a submit is in flight, so a second click cannot start another request.
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // 意向须登录：意向金与约看都绑定登录手机号
    val isLoggedIn = Store.token != null && Store.phone != null
    // The parsed number means 万元 for a sale (the "sale" line, or biz in "sale" mode) and yuan for
    // a monthly rent, as the hint below says. Blank, non-numeric or
    // multi-dot input such as "1.2.3" gives null, so offerYuan becomes 0 and the confirm button
    // stays disabled.
    val offerWan = offer.value.trim().toDoubleOrNull()
    // 输入出价（售按万元、其余按元）→ 折元
    val offerYuan: Long = (if (line == "sale" || (line == "biz" && listing.mode == "sale")) ((offerWan ?: 0.0) * 10000) else (offerWan ?: 0.0)).toLong()
    // Example: a sale offer of "300" gives 3,000,000 yuan, and 2% of that is 60,000, above the
    // 20,000 floor; an offer of "50" gives 10,000, so the floor of 20,000 applies. On the rent
    // line the estimate is listing.rent, and for biz not in sale mode it is listing.price, so the
    // typed amount only gates the estimate and the button.
    val estimate = if (offerYuan > 0) estimateIntentAmount(line, listing, offerYuan) else 0L  // offerYuan 元，estimate 元

    // The dialog stays open after submit; whether it closes depends on OfferJob calling onDone.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("出意向金", fontWeight = FontWeight.Bold) },
        text = {
            Column(modifier = Modifier.imePadding(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Logged-out users see only the login notice and any error; the confirm button is
                // disabled for them.
                if (!isLoggedIn) {
                    Text("出意向需先登录（「我的」页手机号验证码登录），意向金与约看都绑在登录手机号上。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                } else {
                    // The same rent-or-sale test decides both the hint and the field label; it is
                    // the exact opposite of the sale test used for offerYuan.
                    val hint = if (line == "rent" || (line == "biz" && listing.mode != "sale")) "输入你确认的月租（元），意向金 = 一个月租金锁房"
                               else "输入出价（万元），意向金 = 出价的 2%（不低于 2 万）"
                    Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    // Filtering happens before take(10), so pasted letters do not count toward the
                    // limit.
                    OutlinedTextField(value = offer.value, onValueChange = { offer.value = it.filter { c -> c.isDigit() || c == '.' }.take(10) },
                        modifier = Modifier.fillMaxWidth(), label = { Text(if (line == "rent" || (line == "biz" && listing.mode != "sale")) "月租（元）" else "出价（万元）") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done))
                    // Shown only once the offer parses to a positive yuan amount.
                    if (estimate > 0) Text("本次意向金：${Fmt.money(estimate)}（进监管户，验真过户后才放款；业主拒绝或你撤回则原路退回）",
                        color = MaterialTheme.colorScheme.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                // Errors written by OfferJob appear here below the inputs.
                err.value?.let { ErrorBox(it) }
            }
        },
        confirmButton = {
            Button(enabled = isLoggedIn && offerYuan > 0 && !busy.value, onClick = {
                busy.value = true; err.value = null
                // OfferJob sends the intent; a server error (PROFILE_REQUIRED → profileErr) stays in
                // the dialog, and busy is reset on every path.
                scope.launch { OfferJob(line, listing, offerYuan, onDone, err, busy).execute() }
            }) { Text(if (busy.value) "提交中…" else "确认提交", fontWeight = FontWeight.Bold) }
        },
        dismissButton = { Button(onClick = onDismiss) { Text("取消") } },
    )
}

/** 意向章：我发出的与收到的意向金 */
@Composable
fun IntentsSection(onOpenDetail: (line: String, listingId: String) -> Unit, onOpenFlow: (intentId: Long) -> Unit, onChanged: () -> Unit) {
    // Null until the first successful fetch; a later failure keeps the old data and adds an error
    // above it.
    val data = remember { mutableStateOf<IntentsResp?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    // 行内操作后自增，让本段重拉
    val reload = remember { mutableStateOf(0) }
    // Re-runs whenever the token changes or reload is bumped by a card action.
    LaunchedEffect(Store.token, reload.value) {
        // Without both token and phone nothing is fetched, and whatever was loaded before stays on
        // screen.
        if (Store.token == null || Store.phone == null) return@LaunchedEffect
        try {
            data.value = Store.buyerApi.intents(Store.bearer(), Store.phone ?: "")
            err.value = null
        } catch (e: Exception) {
            // Falls back to a fixed text when the exception has no message.
            err.value = e.message ?: "加载失败"
        }
    }
    // A failed load shows its error; until the first successful load nothing else is drawn.
    err.value?.let { ErrorBox(it) }
    // Returning here ends this composable, so the section body is drawn only after data has loaded
    // at least once.
    val d = data.value ?: return
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionTitle("意向金 · 我发出的（${d.sent.size}）")
        // Sent intents always get a heading, with a hint card when the list is empty; the received
        // block below is left out entirely when empty.
        if (d.sent.isEmpty()) MsgCard("暂无：详情页点「出意向」，意向金进监管户")
        else d.sent.forEach { IntentRowCard(it, true, onOpenDetail, onOpenFlow, onChanged) { reload.value++ } }
        if (d.received.isNotEmpty()) {
            SectionTitle("意向金 · 我收到的（${d.received.size}，业主视角）")
            d.received.forEach { IntentRowCard(it, false, onOpenDetail, onOpenFlow, onChanged) { reload.value++ } }
        }
    }
}

/**
 * One card per intent, with its own busy and error state, so an action on one row does not lock
 * the other rows. mine is true for intents the user sent and chooses the buttons: the sender may
 * withdraw, while the receiving owner may reject or accept.
 */
@Composable
private fun IntentRowCard(row: IntentRow, mine: Boolean, onOpenDetail: (line: String, listingId: String) -> Unit, onOpenFlow: (intentId: Long) -> Unit, onChanged: () -> Unit, onReload: () -> Unit) {
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Surface(color = MaterialTheme.colorScheme.surface, shape = RoundedCornerShape(12.dp)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Uses the listing id when the row has no community name.
                Text(row.community ?: row.listing_id, fontWeight = FontWeight.Bold, fontSize = 14.sp, modifier = Modifier.weight(1f))
                // Escrow and accepted are highlighted in the primary colour; every other status
                // uses the muted colour.
                Text(intentStatusText(row.status), fontSize = 11.sp, color = if (row.status == "escrow" || row.status == "accepted") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // listOfNotNull drops offer and deposit when they are zero. Only the sale line formats
            // the offer with Fmt.wan, while other lines use Fmt.money.
            Text(listOfNotNull(
                "监管号 ${row.escrow_no}",
                Fmt.lineName(row.line),
                if (row.offer > 0) "出价 ${if (row.line == "sale") Fmt.wan(row.offer) else Fmt.money(row.offer)}" else null,
                if (row.amount > 0) "意向金 ${Fmt.money(row.amount)}" else null,
            ).joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            err.value?.let { ErrorBox(it) }
            // 看进度
            OutlinedButton(onClick = { onOpenFlow(row.id) }) { Text("看进度") }
                // 监管中/待支付：买方可撤回，业主可拒绝或接受
                if (row.status == "escrow" || row.status == "pending_pay") {
                    // Shown only while the intent is pending_pay or escrow; after any other status
                    // the card keeps just the progress and contract buttons.
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        if (mine) OutlinedButton(enabled = !busy.value, onClick = {
                            busy.value = true; err.value = null
                            scope.launch {
                                try {
                                    // Posts the phone, intent id and the requested status; the
                                    // reject and accept handlers below differ only in that status
                                    // string.
                                    val r = Store.buyerApi.intentStatus(Store.bearer(), IntentStatusBody(Store.phone ?: "", row.id, "cancelled"))
                                    // A returned error goes through profileErr with the server
                                    // hint and falls back to the raw code. On success onReload
                                    // refetches this section and onChanged tells the caller, in
                                    // that order.
                                    r.error?.let { err.value = "操作失败：" + (profileErr(it, r.hint) ?: it) } ?: run { onReload(); onChanged() }
                                } catch (e: Exception) { err.value = "操作失败：${e.message}" } finally { busy.value = false }
                            }
                        }) { Text("撤回意向（退款）") }
                        else {
                            OutlinedButton(enabled = !busy.value, onClick = {
                                busy.value = true; err.value = null
                                scope.launch {
                                    try {
                                        val r = Store.buyerApi.intentStatus(Store.bearer(), IntentStatusBody(Store.phone ?: "", row.id, "rejected"))
                                        r.error?.let { err.value = "操作失败：" + (profileErr(it, r.hint) ?: it) } ?: run { onReload(); onChanged() }
                                    } catch (e: Exception) { err.value = "操作失败：${e.message}" } finally { busy.value = false }
                                }
                            }) { Text("拒绝（退款）") }
                            Button(enabled = !busy.value, onClick = {
                                busy.value = true; err.value = null
                                scope.launch {
                                    try {
                                        val r = Store.buyerApi.intentStatus(Store.bearer(), IntentStatusBody(Store.phone ?: "", row.id, "accepted"))
                                        r.error?.let { err.value = "操作失败：" + (profileErr(it, r.hint) ?: it) } ?: run { onReload(); onChanged() }
                                    } catch (e: Exception) { err.value = "操作失败：${e.message}" } finally { busy.value = false }
                                }
                            }) { Text("接受意向") }
                        }
                    }
                }
            // 已接受 → 生成合同
            if (row.status == "accepted") ContractGenButton(row, onOpenDetail, onReload)
        }
    }
}

/** 生成电子合同；已生成时按钮显示合同号 */
@Composable
private fun ContractGenButton(row: IntentRow, onOpenDetail: (line: String, listingId: String) -> Unit, onReload: () -> Unit) {
    // Local busy and error state; ContractGenJob writes back into both.
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The error is drawn above the button, outside any card layout.
    err.value?.let { ErrorBox(it) }
    // The label switches to the contract number once row.contract_no is set; enabled depends only
    // on busy.
    OutlinedButton(enabled = !busy.value, onClick = {
        busy.value = true; err.value = null
        // ContractGenJob builds the contract from this intent and reloads on success.
        scope.launch { ContractGenJob(row, onReload, err, busy).execute() }
    }) { Text(if (row.contract_no != null) "合同已生成 ${row.contract_no}" else "生成电子合同", fontSize = 12.sp) }
}

/** 合同章：我参与的电子合同 */
@Composable
fun ContractSection(onOpenDetail: (line: String, listingId: String) -> Unit, onOpenFlow: (intentId: Long) -> Unit) {
    // Same load pattern as IntentsSection: null until the first success, keyed on token and a
    // reload counter.
    val data = remember { mutableStateOf<List<ContractRow>?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    // 行内操作后自增，让本段重拉
    val reload = remember { mutableStateOf(0) }
    LaunchedEffect(Store.token, reload.value) {
        if (Store.token == null || Store.phone == null) return@LaunchedEffect
        try {
            // Only the contracts list from the response is kept.
            data.value = Store.buyerApi.contracts(Store.bearer(), Store.phone ?: "").contracts
            err.value = null
        } catch (e: Exception) {
            err.value = e.message ?: "加载失败"
        }
    }
    err.value?.let { ErrorBox(it) }
    // Nothing below is drawn until a list has loaded once.
    val list = data.value ?: return
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The title count is the size of the loaded list, including contracts that are already
        // signed.
        SectionTitle("电子合同（${list.size}）")
        if (list.isEmpty()) MsgCard("暂无合同：意向被业主接受后即可生成电子合同，双方签署完成交易")
        else list.forEach { ContractRowCard(it, onOpenDetail, onOpenFlow) { reload.value++ } }
    }
}

/** 合同卡：合同概要、看进度、填表链接；轮到我方签署时显示签署按钮 */
@Composable
private fun ContractRowCard(c: ContractRow, onOpenDetail: (line: String, listingId: String) -> Unit, onOpenFlow: (intentId: Long) -> Unit, refresh: () -> Unit) {
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Any role other than "buyer" is treated as the owner side.
    val mySigned = if (c.role == "buyer") c.buyer_signed else c.owner_signed
    // Example: role owner, status "signing", buyer_signed true, owner_signed false gives canSign
    // true; once owner_signed is true, or status is "signed", the sign button disappears.
    val canSign = c.status == "signing" && !mySigned
    val uri = LocalUriHandler.current
    // trimEnd keeps a base URL that ends in "/" from producing a double slash before
    // contract-form.
    val formUrl = Store.baseUrl.trimEnd('/') + "/contract-form?id=" + c.id
    // 租约、或备案标记为非必需时，备案只是可选项
    val filingOptional = c.line == "rent" || c.filing?.required == false
    // When there is no filing status, the label depends on whether the contract is signed.
    // Example: a signed rent contract with no filing gives "备案可选", while a signed sale contract
    // with no filing object gives "待网签备案", because filing?.required == false is false when filing
    // is null.
    val filingLabel = when (c.filing?.status) {
        "rejected" -> "备案被退回"
        "filed" -> "已备案 ${c.filing?.no}"
        "ready" -> if (filingOptional) "备案可选" else "待网签备案"
        "submitted" -> "备案已提交（可选）"
        else -> if (c.status != "signed") "备案未开始" else if (filingOptional) "备案可选" else "待网签备案"
    }
    Surface(color = MaterialTheme.colorScheme.surface, shape = RoundedCornerShape(12.dp)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(c.community ?: c.listing_id, fontWeight = FontWeight.Bold, fontSize = 14.sp, modifier = Modifier.weight(1f))
                // Any status other than "signed" is shown as still signing.
                Text(if (c.status == "signed") "已成交" else "签署中", fontSize = 11.sp, color = if (c.status == "signed") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The counterparty name comes from the opposite party to my role, and the "对方" signed
            // flag is also taken from that side. Price and rent are each listed only when present
            // and above zero.
            Text(listOfNotNull(
                "合同 ${c.contract_no}",
                "我方 " + (if (c.role == "buyer") "买家" else "业主"),
                (if (c.role == "buyer") c.owner_party else c.buyer_party)?.legal_name?.let { "对方 $it" },
                c.price?.let { if (it > 0) "总价 ${Fmt.wan(it)}" else null },
                c.rent?.let { if (it > 0) "月租 ${Fmt.money(it)}" else null },
                "意向金 ${Fmt.money(c.amount)}",
                "对方" + (if (if (c.role == "buyer") c.owner_signed else c.buyer_signed) "已签" else "未签"),
                filingLabel,
            ).joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            err.value?.let { ErrorBox(it) }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The progress view is opened by the contract's intent id, not by the contract id.
                OutlinedButton(onClick = { onOpenFlow(c.intent_id) }) { Text("看进度") }
                // Opens the web form in the system handler; this does not change the sign state
                // shown here.
                OutlinedButton(onClick = { uri.openUri(formUrl) }) { Text("填表签署") }
            }
            // ContractSignJob gets refresh, so a successful signature bumps this section's reload
            // counter and the card then redraws with the new sign state.
            if (canSign) Button(enabled = !busy.value, onClick = {
                busy.value = true; err.value = null
                scope.launch { ContractSignJob(c, refresh, err, busy).execute() }
            }) { Text(if (busy.value) "签署中…" else "电子签署合同（自动存证上链）", fontWeight = FontWeight.Bold) }
        }
    }
}
