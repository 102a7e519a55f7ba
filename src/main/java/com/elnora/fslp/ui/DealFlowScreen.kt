/*
 * Loads one deal's playbook for intentId, renders it, and posts the user's edits and step actions
 * back to the server. Every server call goes through send, which toggles busy and either replaces
 * the shown playbook with the answer or sets err. Because each save or action answers with a full
 * playbook, the form states keyed on pb (portrait answers, meter readings, checks, note) reset to
 * the server's values after each successful call. Actions that need a filing number first set
 * askNo, which opens a dialog; its confirm button then calls act.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnora.fslp.data.HandoverBody
import com.elnora.fslp.data.HandoverPack
import com.elnora.fslp.data.PlaybookActBody
import com.elnora.fslp.data.PlaybookAction
import com.elnora.fslp.data.PlaybookOut
import com.elnora.fslp.data.PortraitBody
import com.elnora.fslp.data.Store
import kotlinx.coroutines.launch

/**
 * A state missing from this map is shown as not yet reached (未到).
 */
private val STEP_STATE = mapOf("done" to "已完成", "current" to "进行中", "fail" to "已终止")
/**
 * A kind missing from this map is shown as its raw key.
 */
private val PREP_KIND = mapOf("doc" to "材料", "money" to "资金", "warn" to "注意", "people" to "到场", "act" to "要做")

/** 交易进度（履约剧本）：当前一步、今日动作、画像、各步动作、资金、窗口、交房验收与 PDF 导出。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DealFlowScreen(modifier: Modifier = Modifier, intentId: Long, onBack: () -> Unit) {
    // Stays null until the first answer without an error arrives, and is never cleared by later
    // failures.
    var p by remember { mutableStateOf<PlaybookOut?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var askNo by remember { mutableStateOf<PlaybookAction?>(null) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val uri = LocalUriHandler.current
    // Empty when no phone is stored, for example before login.
    val phone = Store.phone ?: ""

    // 每个调用都答回整份剧本；带 error 的答复只显示提示，已载入的剧本保留
    fun send(call: suspend () -> PlaybookOut) {
        // busy is set before launching, so buttons bound to !busy are disabled from the same frame
        // until finally clears it.
        busy = true; err = null
        scope.launch {
            try {
                val r = call()
                // profileErr gets the first chance to phrase the error. Otherwise the message
                // joins error and hint with " · ", and a null hint leaves just the error text.
                if (r.error != null) err = profileErr(r.error, r.hint) ?: listOfNotNull(r.error, r.hint).joinToString(" · ")
                else p = r
            } catch (e: Exception) { err = e.message ?: "加载失败" } finally { busy = false }
        }
    }
    // 动作的 id 即要登记的状态，via 为办理途径；need_no 的动作带回填的备案号
    fun act(a: PlaybookAction, no: String) =
        send { Store.buyerApi.playbookAct(Store.bearer(), PlaybookActBody(phone, intentId, a.via, a.id, no)) }
    // Failures from building the file or from PdfOut.open both end up in err instead of
    // propagating.
    fun export(make: () -> java.io.File) {
        try { PdfOut.open(ctx, make()) } catch (e: Exception) { err = "导出失败：${e.message}" }
    }

    // Keyed on the token as well, so logging in on this screen triggers the first load. Without a
    // token nothing is requested.
    LaunchedEffect(intentId, Store.token) {
        if (Store.token != null) send { Store.buyerApi.playbook(Store.bearer(), intentId) }
    }

    Scaffold(modifier = modifier, topBar = {
        TopAppBar(title = { Text(p?.title?.ifBlank { null } ?: "交易进度") }, navigationIcon = { TextButton(onClick = onBack) { Text("‹ 返回") } })
    }) { pad ->
        Column(Modifier.padding(pad).verticalScroll(rememberScrollState()).imePadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (Store.token == null) MsgCard("查看交易进度需先登录（「我的」页手机号验证码登录）。")
            err?.let { ErrorBox(it) }
            val pb = p
            // With no playbook, the spinner shows only while logged in and without an error; the
            // return skips every section below.
            if (pb == null) {
                if (Store.token != null && err == null) Loading()
                return@Column
            }
            // Any role other than "buyer" is labelled as the owner side.
            Ln(pb.community, pb.district, "我方 " + (if (pb.role == "buyer") "买家" else "业主"),
                pb.escrow_no.ifBlank { null }?.let { "监管 $it" }, pb.contract_no.ifBlank { null }?.let { "合同 $it" })
            // A non-blank stopped step takes precedence over the current one.
            Text(if (pb.stopped.isNotBlank()) "已停在：${pb.stopped}" else "当前：${pb.current}",
                fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
            pb.deadline?.let { Ln("期限 ${it.label}", "剩 ${it.days_left} 天") }
            Ln(pb.office.ifBlank { null }?.let { "办理窗口 $it" }, pb.portal)

            pb.today?.let { a ->
                SectionTitle("今日动作")
                Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.secondaryContainer) {
                    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(a.title, fontWeight = FontWeight.Bold)
                        if (a.need_portrait) Ln("先填下方交易画像")
                        Ln(a.why)
                        Ln(a.where.ifBlank { null }?.let { "去哪 $it" }, a.portal)
                        if (a.bring.isNotEmpty()) Ln("带上：" + a.bring.joinToString("、") { it.text })
                        a.deadline?.let { Ln(it.label) }
                        a.cash?.let { Ln(it.label, Fmt.money(it.amount), it.who, it.text) }
                        a.book?.let { Ln("预约 ${it.title}", it.where, it.phone, it.tip) }
                        // 无链接的 cta 只是提示（动作在下方步骤里）；站内路径按当前服务器地址补全
                        a.cta?.takeIf { it.label.isNotBlank() }?.let { c ->
                            if (c.href.isBlank()) Ln("要做：${c.label}")
                            else OutlinedButton(onClick = { uri.openUri(if (c.href.startsWith("/")) Store.baseUrl.trimEnd('/') + c.href else c.href) }) { Text(c.label) }
                        }
                    }
                }
            }

            if (pb.portrait_questions.isNotEmpty()) {
                SectionTitle("交易画像（还缺 ${pb.portrait_questions.size} 项）")
                // Seeded from the saved answers and re-created whenever a new playbook arrives.
                val ans = remember(pb) { mutableStateMapOf<String, String>().apply { putAll(pb.portrait) } }
                pb.portrait_questions.forEach { q ->
                    Text(q.label, fontSize = 13.sp)
                    // 选项为 [值, 文本]；没有选项的题直接填写
                    if (q.options.isEmpty()) OutlinedTextField(ans[q.id] ?: "", { ans[q.id] = it }, singleLine = true)
                    else Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        q.options.forEach { o ->
                            val v = o.getOrElse(0) { "" }
                            FilterChip(ans[q.id] == v, { ans[q.id] = v }, { Text(o.getOrElse(1) { v }) })
                        }
                    }
                }
                Button(enabled = !busy, onClick = {
                    val g = { k: String -> ans[k] ?: "" }
                    send {
                        Store.buyerApi.savePortrait(Store.bearer(), PortraitBody(phone, intentId,
                            g("married"), g("coowners"), g("minor"), g("pay"), g("pledged"), g("five_only"),
                            g("hukou"), g("leased"), g("first_home"), g("agent"), g("fund"), g("fund_pair"),
                            g("school"), g("loan_left"), g("orig_price"), g("fund_base")))
                    }
                }) { Text("保存画像") }
            }

            SectionTitle("办理步骤")
            pb.steps.forEach { s ->
                Surface(shape = RoundedCornerShape(12.dp),
                    color = if (s.state == "current") MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant) {
                    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("${s.n}. ${s.title}（${STEP_STATE[s.state] ?: "未到"}）", fontWeight = FontWeight.Bold)
                        Ln(s.hint, small = true)
                        s.preps.forEach { Ln("□ [${PREP_KIND[it.kind] ?: it.kind}] ${it.text}") }
                        s.actions.forEach { a ->
                            OutlinedButton(enabled = !busy, onClick = { if (a.need_no) askNo = a else act(a, "") }) {
                                Text(a.label + if (a.optional) "（可选）" else "")
                            }
                        }
                    }
                }
            }

            pb.money?.let { m ->
                SectionTitle("资金")
                Ln(m.headline)
                m.taxes.forEach { Ln(it.name, Fmt.money(it.amount), it.who, it.note) }
                m.loans.forEach {
                    Ln(it.label, "${it.years} 年", "首付 ${Fmt.money(it.down)}", "月供 ${Fmt.money(it.monthly)}",
                        it.rate_pct.ifBlank { null }?.let { r -> "利率 $r%" }, "利息 ${Fmt.money(it.interest)}")
                }
                m.timeline.forEach { Ln(it.phase, it.title, Fmt.money(it.amount), it.who, it.note) }
                // fund is shown only when the server includes it.
                m.fund?.let { Ln("公积金 ${it.verdict}", "可贷 ${Fmt.money(it.can)}", "缺口 ${Fmt.money(it.gap)}", "组合月供 ${Fmt.money(it.combo_monthly)}") }
                m.notes.forEach { Ln("· $it") }
                Ln(m.disclaimer, small = true)
            }

            pb.desk?.let { k ->
                SectionTitle("窗口与办事")
                Ln(k.bank_how)
                k.banks.forEach { Ln(it.name, it.note) }
                k.book.forEach { Ln("预约 ${it.title}", it.where, it.phone, it.tip, it.url) }
                k.utils.forEach { Ln(it.name, it.phone, it.how) }
                k.school?.takeIf { it.needed }?.let { Ln("入学 ${it.office}", it.tip, it.docs.joinToString("、")) }
                Ln(k.disclaimer, small = true)
            }

            // The handover section shows when the server sent either a saved handover or a list of
            // items to check.
            val items = pb.desk?.handover_items.orEmpty()
            if (pb.handover != null || items.isNotEmpty()) {
                val hv = pb.handover ?: HandoverPack()
                SectionTitle("交房验收")
                // With no saved readings, the three default meters (water, electricity, gas) are
                // offered.
                val keys = remember(pb) { hv.meters.keys.toList().ifEmpty { listOf("水表", "电表", "燃气表") } }
                val meters = remember(pb) { mutableStateMapOf<String, String>().apply { putAll(hv.meters) } }
                val checks = remember(pb) { mutableStateMapOf<String, Boolean>().apply { putAll(hv.checks) } }
                var note by remember(pb) { mutableStateOf(hv.note) }
                keys.forEach { k ->
                    OutlinedTextField(meters[k] ?: "", { meters[k] = it }, Modifier.fillMaxWidth(), label = { Text("$k 读数") }, singleLine = true)
                }
                (items.map { it.id to it.label } + hv.checks.keys.map { it to it }).distinctBy { it.first }.forEach { (id, label) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A missing key reads as unchecked.
                        Checkbox(checks[id] == true, { checks[id] = it })
                        Text(label, fontSize = 13.sp)
                    }
                }
                OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text("交接备注") })
                Button(enabled = !busy, onClick = {
                    send { Store.buyerApi.saveHandover(Store.bearer(), HandoverBody(phone, intentId, meters.toMap(), checks.toMap(), note)) }
                }) { Text("保存交接") }
            }

            SectionTitle("导出")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { export { PdfOut.playbook(ctx, pb) } }) { Text("导出准备清单") }
                // 有合同才有制式文书：先取合同的结构化字段，再本地套打
                pb.contract_id?.takeIf { it > 0 }?.let { cid ->
                    OutlinedButton(enabled = !busy, onClick = {
                        scope.launch {
                            try {
                                // Goes around send, because the answer is a form rather than a
                                // playbook and must not replace p.
                                val r = Store.buyerApi.officialForm(Store.bearer(), cid)
                                val f = r.form
                                // When no form comes back, the message prefers profileErr, then
                                // the hint, then the error, and finally a fixed no-fields text.
                                if (f == null) err = "导出失败：" + (profileErr(r.error, r.hint) ?: r.hint ?: r.error ?: "无合同字段")
                                else export { PdfOut.officialForm(ctx, f) }
                            } catch (e: Exception) { err = "导出失败：${e.message}" }
                        }
                    }) { Text("导出制式文书草稿") }
                }
            }
            Ln(pb.disclaimer, small = true)
        }
    }

    // The remembered text lives only while the dialog is in composition, so each opening starts
    // with an empty field.
    askNo?.let { a ->
        var no by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { askNo = null },
            title = { Text(a.label) },
            text = { OutlinedTextField(no, { no = it.trim() }, label = { Text("备案号 / 网签号") }, singleLine = true) },
            confirmButton = { Button(enabled = no.isNotBlank(), onClick = { askNo = null; act(a, no) }) { Text("提交") } },
            dismissButton = { TextButton(onClick = { askNo = null }) { Text("取消") } },
        )
    }
}

/** 一行说明：空的部分略去，其余以 · 相连。 */
@Composable
private fun Ln(vararg parts: String?, small: Boolean = false) {
    // Null and blank parts are dropped, so Ln("a", null, " ", "b") shows "a · b", and a call whose
    // parts are all empty renders nothing.
    val s = parts.filterNot { it.isNullOrBlank() }.joinToString(" · ")
    if (s.isNotBlank()) Text(s, fontSize = if (small) 11.sp else 13.sp,
        color = if (small) MaterialTheme.colorScheme.onSurfaceVariant else Color.Unspecified)
}
