// Stand-in for the real fslp backend (tests and the start command): profile, intents, contracts,
// notifications, the deal playbook, account deletion and privacy. State lives in Db, in memory only.
package stubs

import com.elnora.fslp.data.*
import com.elnora.fslp.ui.estimateIntentAmount
import kotlin.math.pow
import kotlin.math.roundToLong

internal class Intent(val id: Long, val line: String, val listingId: String, val buyer: String, val owner: String,
                      val offer: Long, val amount: Long, var status: String = "escrow", val createdAt: Long = now()) {
    var closedAt: Long? = null
    val escrowNo = "ESC$id"
}

internal class Contract(val id: Long, val intent: Intent, val createdAt: Long = now()) {
    val no = "HT$id"
    var buyerSigned = false
    var ownerSigned = false
    var status = "signing"
    var filingStatus = ""
    var filingNo = ""
}

/** What a deal collects along its playbook. */
internal class Deal {
    val portrait = LinkedHashMap<String, String>()
    val acts = HashMap<String, String>()
    var handover = HandoverPack()
}

// ── profile ──
internal const val PROFILE_HINT = "请先在「我的」填写真实姓名、证件号与收款银行账户"
private val PROFILE_FIELDS = listOf("legal_name" to "真实姓名", "id_no" to "证件号", "bank_name" to "开户行", "bank_account" to "收款账号")
private fun maskId(s: String) = if (s.length > 8) s.take(4) + "*".repeat(s.length - 8) + s.takeLast(4) else s
private fun tail(s: String) = s.takeLast(4)

internal fun Db.profileOf(p: String): PartyProfile {
    val m = profiles[p].orEmpty(); val f = { k: String -> m[k].orEmpty() }
    val miss = PROFILE_FIELDS.filter { f(it.first).isEmpty() }
    return PartyProfile(miss.isEmpty(), miss.map { it.first }, f("legal_name"), f("id_type").ifEmpty { "id_card" }, f("id_no"),
        maskId(f("id_no")), f("bank_name"), f("bank_account"), if (f("bank_account").isEmpty()) "" else "**** " + tail(f("bank_account")),
        f("account_name"), if (miss.isEmpty()) null else "请补全：" + miss.joinToString("、") { it.second })
}

internal fun Db.complete(p: String) = profileOf(p).complete

internal fun Db.party(p: String) = profileOf(p).let { PartyPublic(it.complete, it.legal_name, it.id_no_masked, it.bank_name, tail(it.bank_account)) }

internal fun Db.saveProfile(x: Ex): PartyProfile {
    val me = who(x)
    profiles[me] = listOf("legal_name", "id_type", "id_no", "bank_name", "bank_account", "account_name").associateWith { x.s(it) }
        .let { it + ("account_name" to it["account_name"].orEmpty().ifEmpty { it["legal_name"].orEmpty() }) }
    return profileOf(me).let { if (it.complete) it else it.copy(error = "PROFILE_INCOMPLETE") }
}

// ── notifications ──
internal fun Db.notify(phone: String, kind: String, title: String, body: String, ref: String?) {
    if (phone.isNotEmpty()) notes += phone to NotifyRow(next(), kind, title, body, ref, 0, now())
}

internal fun Db.notifyList(x: Ex): NotifyListResp {
    val me = who(x); val mine = notes.filter { it.first == me }.map { it.second }.reversed()
    return NotifyListResp(mine, mine.count { it.read == 0 })
}

internal fun Db.notifyRead(x: Ex): OkResp {
    val me = who(x)
    notes.replaceAll { if (it.first == me) it.first to it.second.copy(read = 1) else it }
    return OkResp(true)
}

// ── intents ──
private val OPEN = listOf("escrow", "pending_pay")
private fun Db.sale(i: Intent) = i.line == "sale" || (i.line == "biz" && recs[i.listingId]?.l?.mode == "sale")
private fun Db.mine(me: String, id: Long) = intents.firstOrNull { it.id == id && (it.buyer == me || it.owner == me) }

internal fun Db.createIntent(x: Ex): IntentOut {
    val me = who(x)
    if (!complete(me)) return IntentOut(error = "PROFILE_REQUIRED", hint = PROFILE_HINT)
    val r = recs[x.s("listing_id")]?.takeIf { it.status == "live" } ?: return IntentOut(error = "NOT_LIVE", hint = "房源不存在或已下架")
    if (r.l.owner_phone == me) return IntentOut(error = "OWN_LISTING", hint = "不能对自己的房源出意向")
    val offer = x.l("offer")
    if (offer <= 0) return IntentOut(error = "BAD_OFFER", hint = "请输入出价")
    val i = Intent(next(), r.l.line, r.l.id, me, r.l.owner_phone.orEmpty(), offer, estimateIntentAmount(r.l.line, r.l, offer))
    intents += i
    notify(i.owner, "intent", "收到意向金", "${r.l.community} 收到出价 ${i.offer} 元，意向金 ${i.amount} 元已进监管户", "intent:${i.id}")
    return IntentOut(true, i.escrowNo, i.amount, i.status, order_no = "ORD${i.id}")
}

internal fun Db.intentStatus(x: Ex): DealStatusResp {
    val me = who(x); val s = x.s("status")
    val i = mine(me, x.l("intent_id")) ?: return DealStatusResp(error = "NOT_FOUND", hint = "没有这笔意向")
    if (!complete(me)) return DealStatusResp(error = "PROFILE_REQUIRED", hint = PROFILE_HINT)
    val who = if (s == "cancelled") i.buyer else if (s == "rejected" || s == "accepted") i.owner
        else return DealStatusResp(error = "BAD_STATUS", hint = "状态只能是 cancelled、rejected 或 accepted")
    if (me != who) return DealStatusResp(error = "NOT_ALLOWED", hint = if (s == "cancelled") "只有买方可撤回" else "只有业主可接受或拒绝")
    if (i.status !in OPEN) return DealStatusResp(error = "BAD_STATE", hint = "当前状态（${i.status}）不可操作")
    i.status = s
    if (s != "accepted") i.closedAt = now()
    val c = recs[i.listingId]?.l?.community.orEmpty()
    val msg = mapOf("cancelled" to "买方已撤回意向，意向金原路退回", "rejected" to "业主已拒绝，意向金原路退回", "accepted" to "业主已接受意向，可生成电子合同")
    notify(if (me == i.buyer) i.owner else i.buyer, "intent", "意向状态更新", "$c：${msg[s]}", "intent:${i.id}")
    return DealStatusResp(true, s, i.escrowNo, s != "accepted")
}

private fun Db.row(i: Intent, me: String): IntentRow {
    val l = recs[i.listingId]; val c = contracts.firstOrNull { it.intent === i }
    return IntentRow(i.id, i.escrowNo, i.line, i.listingId, if (me == i.buyer) i.buyer else mask(i.buyer),
        if (me == i.owner) i.owner else mask(i.owner), i.offer, i.amount,
        i.status, i.createdAt, i.closedAt, l?.l?.community, l?.l?.district, l?.l?.area, l?.l?.kind, l?.l?.mode, l?.l?.price,
        l?.l?.rent, l?.status, c?.no, c?.status)
}

internal fun Db.intents(x: Ex): IntentsResp {
    val me = who(x); val all = intents.reversed()
    return IntentsResp(all.filter { it.buyer == me }.map { row(it, me) }, all.filter { it.owner == me }.map { row(it, me) })
}

// ── contracts ──
private fun Db.filing(c: Contract) = sale(c.intent).let { s ->
    FilingInfo(c.filingStatus, c.filingNo, if (s) "存量房网签备案" else "房屋租赁备案", "${cityName(recs[c.intent.listingId]?.l?.city)}住建局", if (s) "sale" else "rent", s)
}

private fun Db.row(c: Contract, me: String): ContractRow {
    val i = c.intent; val l = recs[i.listingId]?.l; val s = sale(i)
    return ContractRow(c.id, c.no, i.id, i.line, i.listingId, i.buyer, i.owner, i.offer, i.amount, l?.community, l?.district, l?.rooms,
        l?.area, l?.floor, if (s) i.offer else null, if (s) null else i.offer, l?.deposit_rule, c.status, c.createdAt, c.buyerSigned,
        c.ownerSigned, if (me == i.buyer) "buyer" else "owner", party(i.buyer), party(i.owner), filing(c))
}

internal fun Db.contractFromIntent(x: Ex): FromIntentResp {
    val me = who(x)
    val i = mine(me, x.l("intent_id")) ?: return FromIntentResp(error = "NOT_FOUND", hint = "没有这笔意向")
    if (!complete(me)) return FromIntentResp(error = "PROFILE_REQUIRED", hint = PROFILE_HINT)
    contracts.firstOrNull { it.intent === i }?.let { return FromIntentResp(true, row(it, me), false) }
    if (i.status != "accepted") return FromIntentResp(error = "NOT_ACCEPTED", hint = "意向被业主接受后才能生成合同")
    val c = Contract(next(), i).also { contracts += it }
    notify(if (me == i.buyer) i.owner else i.buyer, "contract", "电子合同已生成", "合同 ${c.no} 待双方签署", "contract:${c.id}")
    return FromIntentResp(true, row(c, me), true)
}

internal fun Db.contractSign(x: Ex): SignResp {
    val me = who(x)
    val c = contracts.firstOrNull { it.id == x.l("contract_id") && (it.intent.buyer == me || it.intent.owner == me) }
        ?: return SignResp(error = "NOT_FOUND", hint = "没有这份合同")
    if (!complete(me)) return SignResp(error = "PROFILE_REQUIRED", hint = PROFILE_HINT)
    val buyer = me == c.intent.buyer
    if (c.status != "signing" || (if (buyer) c.buyerSigned else c.ownerSigned)) return SignResp(error = "ALREADY_SIGNED", hint = "我方已签署", status = c.status)
    if (buyer) c.buyerSigned = true else c.ownerSigned = true
    if (c.buyerSigned && c.ownerSigned) {
        c.status = "signed"; c.filingStatus = "ready"
        recs[c.intent.listingId]?.status = "traded"
    }
    notify(if (buyer) c.intent.owner else c.intent.buyer, "contract", if (c.status == "signed") "合同已双签" else "对方已签署",
        "合同 ${c.no}" + if (c.status == "signed") " 已生效" else " 等你签署", "contract:${c.id}")
    return SignResp(true, c.status, row(c, me))
}

internal fun Db.contracts(x: Ex): ContractsResp {
    val me = who(x)
    return ContractsResp(contracts.filter { it.intent.buyer == me || it.intent.owner == me }.reversed().map { row(it, me) })
}

/** The official form, from the contract and both profiles: [me] sees their own ID in full, the other party's masked. */
private fun Db.form(c: Contract, me: String): OfficialForm {
    val i = c.intent; val l = recs[i.listingId]?.l ?: Listing(id = i.listingId); val s = sale(i)
    val fp = { p: String -> profileOf(p).let { FormParty(if (p == me) p else "", mask(p), it.legal_name, if (p == me) it.id_no else it.id_no_masked) } }
    return OfficialForm(if (l.kind == "farm" || l.kind == "yard") "unsupported" else if (s) "sale" else "rent",
        cityName(l.city) + if (s) "存量房买卖合同" else "房屋租赁合同", c.no, c.status == "signed", fp(i.owner), fp(i.buyer),
        FormHouse(cityName(l.city), l.district.orEmpty(), l.street.orEmpty(), l.community.orEmpty(), l.area, l.verify_code),
        FormMoney(i.offer, i.amount, if (s) null else price(l), l.deposit_rule.orEmpty()), filing(c), s)
}

internal fun Db.officialForm(x: Ex): OfficialFormOut {
    val me = who(x)
    val c = contracts.firstOrNull { it.id == x.groups[0].toLong() && (it.intent.buyer == me || it.intent.owner == me) }
        ?: return OfficialFormOut(error = "NOT_FOUND", hint = "没有这份合同")
    return OfficialFormOut(true, form(c, me))
}

// ── playbook ──
private class Step(val id: String, val title: String, val hint: String, val done: Boolean, val preps: List<PlaybookPrep>,
                   val actions: List<PlaybookAction> = emptyList())

private fun pq(id: String, label: String, vararg o: String) = PortraitQuestion(id, label, o.toList().chunked(2))
private val SALE_Q = listOf(pq("married", "婚姻状况", "no", "未婚", "yes", "已婚"), pq("pay", "付款方式", "full", "全款", "loan", "贷款"),
    pq("first_home", "是否首套", "yes", "首套", "no", "二套及以上"), pq("five_only", "房屋满五唯一", "yes", "是", "no", "否"),
    pq("pledged", "房屋有无抵押", "no", "无", "yes", "有"), pq("school", "是否用于入学", "no", "否", "yes", "是"))
private val RENT_Q = listOf(pq("hukou", "户籍", "local", "本地", "other", "外地"), pq("fund", "提取公积金付租", "no", "否", "yes", "是"))

private fun prep(kind: String, vararg t: String) = t.map { PlaybookPrep(kind, it) }

private fun loan(kind: String, label: String, down: Long, principal: Long, years: Int, rate: Double): MoneyLoan {
    val n = years * 12; val m = rate / 100 / 12
    val monthly = principal * m * (1 + m).pow(n) / ((1 + m).pow(n) - 1)
    val total = (monthly * n).roundToLong()
    return MoneyLoan(kind, label, years, down, principal, monthly.roundToLong(), total - principal, total, "%.2f".format(rate))
}

private fun Db.money(i: Intent, l: Listing, sale: Boolean, d: Deal, years: Int, heldTwo: String): MoneyPack {
    val p = i.offer; val disc = "估算，以窗口和银行核定为准"
    if (!sale) {
        val rule = l.deposit_rule ?: "押一付一"; val n = mapOf('一' to 1, '二' to 2, '三' to 3, '六' to 6)
        val first = p * ((n[rule.getOrNull(1)] ?: 1) + (n[rule.getOrNull(3)] ?: 1))
        return MoneyPack(true, "rent", "月租 $p 元 · $rule · 首期约 $first 元", p, l.area, i.amount,
            timeline = listOf(MoneyPhase("intent", "意向金", i.amount, "buyer", "签约后抵首期租金"),
                MoneyPhase("first", "首期租金与押金", first - i.amount, "buyer", rule)), disclaimer = disc)
    }
    val first = d.portrait["first_home"] != "no"; val five = d.portrait["five_only"] == "yes"
    val held = heldTwo in listOf("1", "yes", "true") || five
    val taxes = listOf(
        MoneyLine("契税", (p * if (l.area <= 90) 0.01 else if (first) 0.015 else 0.02).roundToLong(), if (first) "首套" else "二套", "buyer"),
        MoneyLine("增值税及附加", if (held) 0 else (p / 1.05 * 0.053).roundToLong(), if (held) "满二年免征" else "未满二年", "seller"),
        MoneyLine("个人所得税", if (five) 0 else (p * 0.01).roundToLong(), if (five) "满五唯一免征" else "按总价 1% 核定", "seller"))
    val tax = taxes.sumOf { it.amount }
    val isLoan = d.portrait["pay"] == "loan"; val y = years.coerceIn(1, 30)
    val down = if (isLoan) (p * 0.3).roundToLong() else p
    val loans = if (isLoan) listOf(loan("commercial", "商业贷款", down, p - down, y, 3.05), loan("fund", "公积金贷款", down, p - down, y, 2.85)) else emptyList()
    return MoneyPack(true, "sale", "总价 ${p / 10000} 万 · " + (if (isLoan) "首付 ${down / 10000} 万、贷款 $y 年" else "全款") + " · 税费约 $tax 元",
        p, l.area, i.amount, isLoan, d.portrait["pledged"] == "yes", taxes, loans,
        listOfNotNull(MoneyPhase("intent", "意向金", i.amount, "buyer", "进监管户，签约后转定金"),
            MoneyPhase("down", if (isLoan) "首付" else "房款", down - i.amount, "buyer", "网签后进资金监管"),
            MoneyPhase("tax", "税费", tax, "buyer", "过户当天缴纳"),
            if (isLoan) MoneyPhase("loan", "银行放款", p - down, "bank", "过户抵押后放款") else null),
        notes = listOfNotNull("房屋有抵押：过户前业主须先还贷解押".takeIf { d.portrait["pledged"] == "yes" }),
        assumptions = listOf("首付按 3 成", "商贷 3.05%、公积金 2.85%，等额本息"), disclaimer = disc)
}

private fun Db.playbook(i: Intent, me: String, years: Int = 30, heldTwo: String = ""): PlaybookOut {
    val l = recs[i.listingId]?.l ?: Listing(id = i.listingId); val sale = sale(i)
    val c = contracts.firstOrNull { it.intent === i }; val d = deals.getOrPut(i.id) { Deal() }
    val city = cityName(l.city); val office = "$city${l.district.orEmpty()}不动产登记中心"
    val items = listOf(DeskItem("keys", "钥匙"), DeskItem("meters", "水电气抄表"), DeskItem("cards", "门禁卡"))
    val desk = DeskPack("带身份证、户口本、婚姻证明、网签合同和收入流水到银行面签",
        if (sale) listOf(DeskBank("商业银行", "商业贷款面签"), DeskBank("${city}住房公积金中心", "公积金贷款")) else emptyList(),
        listOf(DeskBook("realty", "不动产登记预约", office, tip = "线上预约后按时到场，双方带齐材料")),
        listOf(DeskUtil("水", "", "凭权证或租约到自来水公司过户"), DeskUtil("电", "95598", "网上国网办理过户"), DeskUtil("燃气", "", "到燃气营业厅过户")),
        DeskSchool("${l.district.orEmpty()}教育局", "学位以当年政策为准", listOf("不动产权证", "户口本"), d.portrait["school"] == "yes"),
        items, "办事信息仅供参考，以窗口公布为准")
    var money = money(i, l, sale, d, years, heldTwo)
    val qs = if (sale) SALE_Q else RENT_Q
    val steps = listOfNotNull(
        Step("escrow", "意向金监管", "意向金 ${i.amount} 元进平台监管户；业主接受前可撤回，原路退回", i.status != "pending_pay", prep("money", "意向金 ${i.amount} 元")),
        Step("accept", "业主接受", "业主在「我的 → 意向金」接受后，双方转签约", i.status == "accepted", prep("act", "等业主接受或拒绝")),
        Step("sign", "双方签约", "生成电子合同，双方各自签署", c?.status == "signed", prep("doc", "身份证") + prep("act", "在「电子合同」签署")),
        Step("filing", if (sale) "网签备案" else "租赁备案（可选）", if (sale) "带合同到 $office 办理网签，回填网签号" else "需要公积金或居住证时再办，可跳过",
            c?.filingStatus == "filed" || d.acts["filing"] == "skip", prep("doc", "不动产权证书", "双方身份证") + prep("people", "双方到场"),
            listOfNotNull(PlaybookAction("done", "filing", "已办备案，回填备案号", need_no = true),
                PlaybookAction("skip", "filing", "不备案，跳过", optional = true).takeIf { !sale })),
        if (sale) Step("transfer", "缴税过户", "到 $office 缴税并办理转移登记", d.acts["transfer"] == "done",
            prep("money", "税费约 ${money.taxes.sumOf { it.amount }} 元") + prep("doc", "完税凭证"),
            listOf(PlaybookAction("done", "transfer", "已缴税过户"))) else null,
        Step("handover", "交房验收", "抄水电气表、交钥匙和门禁卡，逐项勾选", items.all { d.handover.checks[it.id] == true }, prep("act", *items.map { it.label }.toTypedArray())))
    val stopped = when (i.status) { "cancelled" -> "买方已撤回意向，意向金已退回"; "rejected" -> "业主已拒绝，意向金已退回"; else -> "" }
    val cur = steps.indexOfFirst { !it.done }.let { if (it < 0) steps.size else it }
    val step = steps.getOrNull(cur)
    val deadline = step?.takeIf { stopped.isEmpty() }?.let {
        val at = i.createdAt + (cur + 1) * 7 * 86400L; val left = Math.floorDiv(at - now(), 86400L).toInt()
        DeadlineInfo(at, left, if (left >= 0) "还剩 $left 天" else "已超期 ${-left} 天")
    }
    val cash = when (step?.id) {
        "escrow" -> MoneyCash(i.amount, "意向金", "备好意向金 ${i.amount} 元", "buyer")
        "filing" -> money.timeline.firstOrNull { it.phase == "down" || it.phase == "first" }?.let { MoneyCash(it.amount, it.title, "备好${it.title} ${it.amount} 元", "buyer") }
        "transfer" -> MoneyCash(money.taxes.sumOf { it.amount }, "税费", "备好税费约 ${money.taxes.sumOf { it.amount }} 元", "buyer")
        else -> null
    }
    money = money.copy(today_cash = cash)
    val atOffice = step?.id == "filing" || step?.id == "transfer"
    val today = step?.takeIf { stopped.isEmpty() }?.let {
        TodayAct(qs.any { q -> d.portrait[q.id].isNullOrEmpty() }, it.title, it.hint, if (atOffice) office else "业主直聊 App", "",
            it.preps.filter { p -> p.kind == "doc" }, deadline, TodayCta(it.actions.firstOrNull()?.label ?: "看进度", ""), cash,
            desk.book.firstOrNull().takeIf { atOffice })
    }
    return PlaybookOut(true, "${l.community ?: l.id} · ${if (sale) "买卖" else "租赁"}", if (sale) "sale" else "rent", l.community.orEmpty(),
        l.district.orEmpty(), if (me == i.buyer) "buyer" else "owner", i.id, i.escrowNo, c?.id, c?.no.orEmpty(),
        if (stopped.isNotEmpty()) "已终止" else step?.title ?: "已完成", stopped, office, "", "本清单由平台按交易档案生成，以窗口要求为准",
        sale, steps.mapIndexed { k, s ->
            PlaybookStep(s.id, k + 1, s.title, s.hint, when { s.done -> "done"; k == cur -> if (stopped.isEmpty()) "current" else "fail"; else -> "todo" }, s.preps, s.actions)
        }, d.portrait.toMap(), qs.all { !d.portrait[it.id].isNullOrEmpty() }, qs.filter { d.portrait[it.id].isNullOrEmpty() },
        deadline, today, money, desk, d.handover)
}

private fun Db.deal(x: Ex, id: Long): Pair<String, Intent?> = who(x).let { it to mine(it, id) }
private val NO_DEAL = PlaybookOut(error = "NOT_FOUND", hint = "没有这笔交易")

internal fun Db.playbookGet(x: Ex): PlaybookOut {
    val cid = x.q("contract_id").toLongOrNull() ?: 0
    val id = x.q("intent_id").toLongOrNull()?.takeIf { it > 0 } ?: contracts.firstOrNull { it.id == cid }?.intent?.id ?: 0
    val (me, i) = deal(x, id)
    return i?.let { playbook(it, me, x.q("loan_years").toIntOrNull() ?: 30, x.q("held_two")) } ?: NO_DEAL
}

internal fun Db.playbookAct(x: Ex): PlaybookOut {
    val (me, i) = deal(x, x.l("intent_id")); i ?: return NO_DEAL
    val d = deals.getOrPut(i.id) { Deal() }; val c = contracts.firstOrNull { it.intent === i }
    val pb = { e: String, h: String -> playbook(i, me).copy(ok = false, error = e, hint = h) }
    val st = x.s("status")
    when (x.s("via")) {
        "filing" -> {
            if (c == null || c.status != "signed") return pb("NOT_SIGNED", "双方签约后再办备案")
            if (st == "skip") {
                if (sale(i)) return pb("FILING_REQUIRED", "买卖须办网签备案")
                d.acts["filing"] = "skip"
            } else {
                if (x.s("filing_no").isEmpty()) return pb("FILING_NO_REQUIRED", "请填写备案号")
                c.filingStatus = "filed"; c.filingNo = x.s("filing_no")
            }
        }
        "transfer" -> { if (st == "undo" || st.isEmpty()) d.acts.remove("transfer") else d.acts["transfer"] = "done" }
        else -> return pb("BAD_ACTION", "未知动作")
    }
    return playbook(i, me)
}

internal fun Db.savePortrait(x: Ex): PlaybookOut {
    val (me, i) = deal(x, x.l("intent_id")); i ?: return NO_DEAL
    val d = deals.getOrPut(i.id) { Deal() }
    x.fields().filter { it.key != "phone" && it.key != "intent_id" && it.value.isNotEmpty() }.forEach { d.portrait[it.key] = it.value }
    return playbook(i, me)
}

internal fun Db.saveHandover(x: Ex): PlaybookOut {
    val (me, i) = deal(x, x.l("intent_id")); i ?: return NO_DEAL
    deals.getOrPut(i.id) { Deal() }.handover = HandoverPack(
        x.obj("meters").entrySet().associate { it.key to it.value.asString },
        x.obj("checks").entrySet().associate { it.key to it.value.asBoolean }, x.s("note"))
    return playbook(i, me)
}

internal fun Db.today(x: Ex): TodayListOut {
    val me = who(x)
    return TodayListOut(intents.filter { (it.buyer == me || it.owner == me) && it.status != "cancelled" && it.status != "rejected" }
        .reversed().mapNotNull { i -> playbook(i, me).let { p -> p.today?.let { TodayItem(i.id, p.community, p.role, p.current, it) } } })
}

// ── account & privacy ──
internal fun Db.deleteAccount(x: Ex): AccountDeleteResp {
    val me = who(x)
    val live = recs.values.filter { it.l.owner_phone == me && it.status == "live" }
    live.forEach { it.status = "off" }
    profiles.remove(me); favs.removeIf { it.phone == me }; notes.removeIf { it.first == me }
    demand.values.forEach { it.remove(me) }; tokens.values.removeIf { it == me }
    val kept = intents.count { it.buyer == me || it.owner == me }
    return AccountDeleteResp(true, live.size, "交易记录 $kept 条依法留存")
}

internal fun Db.privacyPolicy() = PrivacyPolicyResp(cfg.policyVersion,
    "《业主直聊隐私政策》${cfg.policyVersion}\n我们收集手机号（登录身份）、真实姓名与证件号、收款银行账户、您发布的房源信息和交易记录，" +
        "仅用于本平台交易撮合与结算；对向方只见脱敏证件与卡号尾号；不用于第三方营销。您可随时在「我的」注销账号。")

internal fun Db.privacyConsent(x: Ex): OkResp {
    consents += x.fields().entries.joinToString("&") + "&at=${now()}"
    return OkResp(true)
}
