// Stand-in for the real fslp backend (tests and the start command): listings, publishing, owner
// tools, media uploads, geo, site, login, tours and favourites. State lives in Db, in memory only.
package stubs

import com.elnora.fslp.data.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToLong

private val LINES = listOf("sale", "rent", "biz")
private val BIZ_KINDS = listOf("shop", "office", "apart", "farm", "yard")

/** The line's headline price: monthly rent for rent, otherwise price (biz rentals carry the month's rent in price). */
internal fun price(l: Listing) = if (l.line == "rent") l.rent else l.price

internal fun Db.listing(id: String): Rec = recs[id] ?: throw HttpErr(404, "NOT_FOUND")

internal fun Db.band(l: Listing): Band {
    val ps = recs.values.map { it.l }.filter { it.line == l.line && it.city == l.city && it.community == l.community && it.mode == l.mode }
        .map(::price).filter { it > 0 }.ifEmpty { listOf(price(l)) }
    val avg = ps.average(); val p = price(l)
    val dev = if (avg > 0) Math.round((p - avg) / avg * 1000) / 1000.0 else 0.0
    val verdict = when { ps.size < 2 -> "样本少"; dev > 0.05 -> "偏高"; dev < -0.05 -> "偏低"; else -> "合理" }
    val advice = if (ps.size < 2) "同小区仅此 1 套挂牌，价带仅供参考"
    else "同小区 ${ps.size} 套挂牌，本套较均价${if (dev >= 0) "高" else "低"} ${Math.abs(Math.round(dev * 100))}%（$verdict）"
    return Band(ps.min(), ps.max(), p, dev, verdict, advice)
}

internal fun Db.out(r: Rec): Listing = band(r.l).let { r.l.copy(band_low = it.low, band_high = it.high) }

private fun Db.live(x: Ex, line: String) = recs.values.filter {
    it.status == "live" && it.l.line == line && it.l.city == x.q("city") &&
        (x.q("district").isEmpty() || it.l.district == x.q("district")) && (x.q("street").isEmpty() || it.l.street == x.q("street"))
}

internal fun Db.listings(x: Ex, line: String): List<Listing> {
    val lo = x.q(if (line == "sale") "budget_low" else "rent_low").toLongOrNull()
    val hi = x.q(if (line == "sale") "budget_high" else "rent_high").toLongOrNull()
    val rooms = x.q("rooms").toIntOrNull()
    val res = live(x, line).filter {
        (lo == null || price(it.l) >= lo) && (hi == null || price(it.l) <= hi) &&
            (rooms == null || (if (rooms >= 7) it.l.rooms >= 7 else it.l.rooms == rooms))
    }
    return when (x.q("sort")) {
        "price_asc" -> res.sortedBy { price(it.l) }
        "price_desc" -> res.sortedByDescending { price(it.l) }
        else -> res.sortedByDescending { maxOf(it.l.listed_at, it.bumpedAt) }
    }.map(::out)
}

internal fun Db.bizListings(x: Ex) = BizPage(live(x, "biz").filter {
    (x.q("kind").isEmpty() || it.l.kind == x.q("kind")) && (x.q("mode").isEmpty() || it.l.mode == x.q("mode"))
}.sortedByDescending { maxOf(it.l.listed_at, it.bumpedAt) }.map(::out))

internal fun Db.detail(x: Ex): ListingDetail {
    val r = listing(x.groups[1])
    if (r.l.line != x.groups[0]) throw HttpErr(404, "NOT_FOUND")
    return ListingDetail(out(r), band(r.l))
}

// ── publish ──
private fun vcode() = "FS" + (100000..999999).random()

private fun Db.add(l: Listing): Listing {
    val id = l.line.take(1).uppercase() + next()
    val n = l.copy(id = id, verify_code = vcode(), listed_at = now())
    recs[id] = Rec(n); return n
}

internal fun Db.publish(x: Ex): PublishResp {
    val me = who(x); val line = x.s("line")
    if (line != "sale" && line != "rent") return PublishResp(error = "BAD_LINE", hint = "仅支持出售（sale）或出租（rent）")
    val miss = listOfNotNull("区县".takeIf { x.s("district").isEmpty() }, "小区".takeIf { x.s("community").isEmpty() },
        "面积".takeIf { x.d("area") <= 0 }, if (line == "sale") "总价".takeIf { x.l("price") <= 0 } else "月租".takeIf { x.l("rent") <= 0 })
    if (miss.isNotEmpty()) return PublishResp(error = "MISSING_FIELDS", hint = "请填写：" + miss.joinToString("、"))
    if (!complete(me)) return PublishResp(error = "PROFILE_REQUIRED", hint = PROFILE_HINT)
    val l = add(Listing(city = x.s("city").ifEmpty { "cd" }, line = line, district = x.s("district"), street = x.s("street"),
        community = x.s("community"), rooms = x.l("rooms").toInt(), halls = x.l("halls").toInt(), baths = x.l("baths").toInt(),
        area = x.d("area"), floor = x.s("floor"), price = if (line == "sale") x.l("price") else 0,
        rent = if (line == "rent") x.l("rent") else 0, deposit_rule = if (line == "rent") x.s("deposit_rule") else null, owner_phone = me))
    val deed = x.s("deed_no").isNotEmpty()
    return PublishResp(l.id, line, l.verify_code, "live",
        listOf(PublishStep("资料完整", "ok"), PublishStep("产权核验", if (deed) "ok" else "manual"), PublishStep("上架", "ok")),
        if (deed) emptyList() else listOf("未填不动产权证号：产权转人工复核"), mask(me))
}

internal fun Db.bizPublish(x: Ex): BizPublishResp {
    val me = who(x); val mode = x.s("mode").ifEmpty { "sale" }
    val miss = listOfNotNull("业态".takeIf { x.s("kind") !in BIZ_KINDS }, "区县".takeIf { x.s("district").isEmpty() },
        "名称/小区".takeIf { x.s("community").isEmpty() }, "面积".takeIf { x.d("area") <= 0 }, "价格".takeIf { x.l("price") <= 0 },
        "出售/出租".takeIf { mode != "sale" && mode != "rent" })
    if (miss.isNotEmpty()) return BizPublishResp(error = "MISSING_FIELDS", hint = "请填写：" + miss.joinToString("、"))
    if (!complete(me)) return BizPublishResp(error = "PROFILE_REQUIRED", hint = PROFILE_HINT)
    val l = add(Listing(city = x.s("city").ifEmpty { "cd" }, line = "biz", district = x.s("district"), street = x.s("street"),
        community = x.s("community"), area = x.d("area"), floor = x.s("floor"), price = x.l("price"), kind = x.s("kind"),
        mode = mode, note = x.s("note"), owner_phone = me))
    return BizPublishResp(l.id, l.verify_code)
}

// ── owner tools ──
private fun Db.row(r: Rec) = out(r).let { l ->
    OwnerRow(l.id, l.district, l.community, l.rooms, l.halls, l.baths, l.area, l.floor, l.price, l.rent, l.kind, l.mode,
        l.verify_code, l.band_low, l.band_high, r.status, l.listed_at, l.photos, r.vrStatus, r.vr.size, r.env.toList())
}

internal fun Db.ownerListings(x: Ex): OwnerListingsResp {
    val me = who(x)
    val mine = recs.values.filter { it.l.owner_phone == me }.sortedByDescending { it.l.listed_at }
    return OwnerListingsResp(LINES.associateWith { ln -> mine.filter { it.l.line == ln }.map { row(it) } })
}

private val NOT_OWNER = OwnerActionResp(error = "NOT_OWNER", hint = "只能管理自己名下的房源")

/** The caller's own listing, or null. */
private fun Db.own(me: String, id: String) = recs[id]?.takeIf { it.l.owner_phone == me }

internal fun Db.ownerStatus(x: Ex): OwnerActionResp {
    val r = own(who(x), x.s("listing_id")) ?: return NOT_OWNER
    val s = x.s("status")
    if (s != "live" && s != "off") return OwnerActionResp(error = "BAD_STATUS", hint = "状态只能是 live 或 off")
    if (r.status == "traded") return OwnerActionResp(error = "TRADED", hint = "已成交的房源不能再上下架")
    r.status = s
    return OwnerActionResp(true, s, r.l.line)
}

internal fun Db.ownerPrice(x: Ex): OwnerActionResp {
    val r = own(who(x), x.s("listing_id")) ?: return NOT_OWNER
    val v = x.l("value")
    if (v <= 0) return OwnerActionResp(error = "BAD_PRICE", hint = "价格须大于 0")
    r.l = if (r.l.line == "rent") r.l.copy(rent = v) else r.l.copy(price = v)
    return OwnerActionResp(true, r.status, r.l.line, v)
}

private const val BUMP_QUOTA = 3
internal fun Db.bump(x: Ex): OwnerActionResp {
    val me = who(x)
    val r = own(me, x.s("listing_id")) ?: return NOT_OWNER
    if (r.status != "live") return OwnerActionResp(error = "NOT_LIVE", hint = "在架房源才能刷新")
    val today = bumps.getOrPut(me) { mutableListOf() }.apply { removeAll { it < dayStart() } }
    if (today.size >= BUMP_QUOTA) return OwnerActionResp(error = "BUMP_QUOTA", hint = "今日刷新次数已用完（每天 $BUMP_QUOTA 次）", used = today.size, left = 0)
    r.bumpedAt = now(); today += r.bumpedAt
    return OwnerActionResp(true, r.status, r.l.line, bumped_at = r.bumpedAt, used = today.size, left = BUMP_QUOTA - today.size)
}

internal fun dayStart(): Long = Calendar.getInstance().apply {
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
}.timeInMillis / 1000

// ── media ──
/** File parts (name, bytes) of a multipart/form-data body. */
private fun multipart(x: Ex): List<Pair<String, ByteArray>> {
    val b = x.headers.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "").trim('"')
    if (b.isEmpty()) return emptyList()
    return String(x.body, Charsets.ISO_8859_1).split("--$b").mapNotNull { part ->
        val i = part.indexOf("\r\n\r\n")
        val name = Regex("filename=\"([^\"]*)\"").find(part.take(maxOf(i, 0)))?.groupValues?.get(1) ?: return@mapNotNull null
        name to part.substring(i + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
    }
}

internal fun Db.upload(x: Ex, kind: String): Any {
    val r = own(who(x), x.q("id")) ?: return PhotoUploadResp(error = "NOT_OWNER")
    if (kind == "env" && r.l.line == "biz") return PhotoUploadResp(error = "商业房源暂不支持环境图")
    val paths = multipart(x).map { (name, bytes) ->
        val p = "/stub/u${next()}-" + name.replace(Regex("[^A-Za-z0-9._-]"), "_")
        files[p] = bytes; p
    }
    if (paths.isEmpty()) return if (kind == "vr") VrStatus(error = "NO_FILES") else PhotoUploadResp(error = "NO_FILES")
    when (kind) {
        "photo" -> r.l = r.l.copy(photos = r.l.photos + paths)
        "env" -> r.env += paths
        else -> { r.vr += paths; r.vrStatus = "uploading" }
    }
    return if (kind == "vr") vr(r, true) else PhotoUploadResp(true, paths.size, if (kind == "env") r.env.toList() else r.l.photos)
}

private fun vr(r: Rec, ok: Boolean, photos: Int = r.l.photos.size, hint: String? = null) = VrStatus(ok, r.vrStatus,
    r.vr.firstOrNull()?.takeIf { r.vrStatus == "ready" }, r.vr.size, photos, r.status, hint)

internal fun Db.vrScan(x: Ex): VrStatus {
    val r = own(who(x), x.s("id")) ?: return VrStatus(error = "NOT_OWNER")
    if (r.vr.size < 12) return vr(r, false, r.vr.size, "VR 重建至少 12 张环拍（当前 ${r.vr.size} 张）")
    r.vrStatus = "scanning"
    return vr(r, true, r.vr.size)
}

/** Each look at a scanning listing finishes its reconstruction. */
internal fun Db.vrStatus(x: Ex): VrStatus {
    val r = listing(x.q("id"))
    if (r.vrStatus == "scanning") r.vrStatus = "ready"
    return vr(r, true)
}

internal fun Db.refPrice(x: Ex): RefPrice {
    val same = recs.values.map { it.l }.filter { it.line == x.q("line") && it.city == x.q("city") && price(it) > 0 }
    val ps = (same.filter { x.q("community").isNotEmpty() && it.community == x.q("community") }.ifEmpty { null }
        ?: same.filter { x.q("district").isNotEmpty() && it.district == x.q("district") }.ifEmpty { null } ?: same).map(::price)
    if (ps.isEmpty()) return RefPrice(line = x.q("line"), error = "NO_SAMPLE")
    return RefPrice(ps.size, x.q("line"), ps.average().roundToLong(), ps.min(), ps.max())
}

internal fun Db.aiCopy(x: Ex): AiCopyResp {
    val c = x.s("community"); val line = x.s("line")
    if (c.isEmpty()) return AiCopyResp(error = "MISSING_FIELDS", hint = "先填写小区名，再生成文案")
    val what = when (line) { "sale" -> "业主直售"; "rent" -> "业主直租"; else -> "商业直招" }
    val p = x.l("price")
    val pt = if (p <= 0) "价格面议" else if (line == "sale") "${p / 10000}万" else "${p}元/月"
    val area = Math.round(x.d("area")); val rooms = x.l("rooms")
    val floor = x.s("floor").takeIf { it.isNotEmpty() }
    return AiCopyResp("$c ${rooms}室 ${area}㎡ $what",
        "${cityName(x.s("city"))}${x.s("district")}${x.s("street")}$c，${rooms}室，约${area}㎡${floor?.let { "，$it 层" } ?: ""}。$what，$pt，无中介费，可预约看房。",
        listOfNotNull(x.s("district").ifEmpty { null }, "${rooms}室", what, floor?.let { "楼层 $it" }),
        "【$what】$c ${rooms}室 ${area}㎡ $pt，业主本人，私信约看", "stub-template")
}

// ── geo / site / city ──
internal fun Db.geoCity(x: Ex) = GeoCity(catalog.default, cityName(catalog.default), x.ip, "default")

internal fun Db.geoDistricts(x: Ex): GeoDistricts {
    val c = geo[x.q("city")].orEmpty()
    return GeoDistricts(x.q("city"), if (x.q("district").isEmpty()) c.keys.toList() else c[x.q("district")].orEmpty())
}

internal fun Db.siteInfo(x: Ex) = SiteInfo("业主直聊", "业主直售直租 · 意向金监管", x.host, "示例ICP备00000000号", "示例公网安备00000000号",
    "© 示例工作室", "400-000-0000", null, "1", "营业执照：示例", "App 备案：示例A", "${cfg.versionCode}", cfg.versionName,
    "http://${x.host}/downloads/fslp-${cfg.versionName}.apk", "版本 ${cfg.versionName}")

internal fun Db.appLatest(x: Ex) = AppLatest("${cfg.versionCode}", cfg.versionName,
    "http://${x.host}/downloads/fslp-${cfg.versionName}.apk", "版本 ${cfg.versionName} 已发布")

internal fun Db.liveStats(x: Ex): LiveStats {
    val c = x.q("city"); val inCity = recs.values.filter { it.l.city == c }
    val n = { ln: String -> inCity.count { it.status == "live" && it.l.line == ln } }
    val ids = inCity.map { it.l.id }.toSet()
    val esc = intents.filter { it.listingId in ids && (it.status == "escrow" || it.status == "accepted") }
    return LiveStats(inCity.count { it.l.listed_at >= dayStart() }, LiveCounts(n("sale"), n("rent"), n("biz")),
        esc.size, esc.sumOf { it.amount }, tours.count { it.listingId in ids && it.status != "cancelled" })
}

internal fun Db.cityDemand(c: String) = CityDemand(c, demand[c].orEmpty().size, true)

internal fun Db.cityNotify(x: Ex): CityDemand {
    val me = who(x); val c = x.s("city")
    if (c.isEmpty()) return CityDemand(error = "NO_CITY")
    demand.getOrPut(c) { mutableSetOf() } += me
    return cityDemand(c)
}

internal fun Db.cityNearby(x: Ex) = CityNearby(x.q("city"), catalog.open.filter { it != x.q("city") }.map { c ->
    NearbyCity(c, cityName(c), recs.values.count { it.l.city == c && it.status == "live" })
}.sortedByDescending { it.n })

// ── login ──
internal fun Db.sendCode(x: Ex): CodeResp {
    val p = x.s("phone")
    if (!p.matches(Regex("1\\d{10}"))) return CodeResp(error = "手机号格式不正确")
    val c = "%06d".format((0..999999).random())
    codes[p] = c to now() + 600
    return CodeResp(true, c, 600, "演示环境：验证码直接返回")
}

internal fun Db.verify(x: Ex): VerifyResp {
    val p = x.s("phone"); val sent = codes[p]
    if (sent == null || sent.second < now() || sent.first != x.s("code")) return VerifyResp(error = "验证码错误或已过期")
    codes.remove(p)
    val t = java.util.UUID.randomUUID().toString().replace("-", "")
    tokens[t] = p
    return VerifyResp(true, t, mask(p))
}

internal fun Db.logout(x: Ex): OkResp { who(x); tokens.remove(x.bearer); return OkResp(true) }

internal fun Db.me(x: Ex): MeResp {
    val me = who(x)
    val mine = recs.values.filter { it.l.owner_phone == me }.sortedByDescending { it.l.listed_at }
    val sale = recs.values.filter { it.l.line == "sale" && it.status == "live" }
    return MeResp(me, tours.filter { it.phone == me }.reversed().map { meTour(it, null) },
        tours.filter { recs[it.listingId]?.l?.owner_phone == me }.reversed().map { meTour(it, mask(it.phone)) },
        MeListings(mine.filter { it.l.line == "sale" }.map(::out), mine.filter { it.l.line == "rent" }.map(::out)),
        MePlatform(sale.size, (sale.sumOf { it.l.price } / 10000).toInt()), profileOf(me))
}

// ── tours ──
internal class Tour(val id: Long, val line: String, val listingId: String, val name: String, val phone: String, val slot: String,
           var status: String = "scheduled", val createdAt: Long = now())

/** Two visiting times on each of the next three days. */
internal fun slots(): List<String> {
    val f = SimpleDateFormat("MM-dd", Locale.CHINA)
    return (1..3).flatMap { d ->
        val day = f.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, d) }.time)
        listOf("$day 10:00", "$day 15:00")
    }
}

private fun Db.meTour(t: Tour, phone: String?): MeTour {
    val l = recs[t.listingId]?.l
    val rent = l != null && (l.line == "rent" || (l.line == "biz" && l.mode != "sale"))
    return MeTour(t.id, t.line, t.listingId, t.name, t.slot, t.status, t.createdAt, l?.community, l?.district,
        l?.let { price(it) }.takeIf { !rent }, l?.let { price(it) }.takeIf { rent }, phone)
}

/** A guest (no Authorization) books with the phone typed in; a logged-in caller with their own. */
internal fun Db.bookTour(x: Ex): TourOut {
    val phone = if (x.bearer.isEmpty()) x.s("phone") else who(x)
    val r = recs[x.s("listing_id")]?.takeIf { it.l.line == x.groups[0] && it.status == "live" } ?: return TourOut(error = "房源不存在或已下架")
    if (x.s("name").isEmpty() || !phone.matches(Regex("1\\d{10}"))) return TourOut(error = "请填写姓名和 11 位手机号")
    if (x.s("slot") !in slots()) return TourOut(error = "请选择可约时段")
    val t = Tour(next(), r.l.line, r.l.id, x.s("name"), phone, x.s("slot")).also { tours += it }
    notify(r.l.owner_phone.orEmpty(), "tour", "新的约看", "${t.name} 预约 ${t.slot} 看 ${r.l.community}", "tour:${t.id}")
    return TourOut(true, t.id, t.slot)
}

internal fun Db.cancelTour(x: Ex): TourCancelResp {
    val me = who(x); val id = x.l("tour_id")
    val t = tours.firstOrNull { it.id == id } ?: return TourCancelResp(error = "NOT_FOUND", tour_id = id)
    val owner = recs[t.listingId]?.l?.owner_phone.orEmpty()
    if (me != t.phone && me != owner) return TourCancelResp(error = "NOT_ALLOWED", tour_id = id)
    if (t.status != "scheduled") return TourCancelResp(error = "当前状态不可取消", status = t.status, tour_id = id)
    t.status = "cancelled"
    notify(if (me == owner) t.phone else owner, "tour", "约看已取消", "${t.slot} 的约看已取消", "tour:${t.id}")
    return TourCancelResp(true, t.status, id)
}

// ── favourites & reviews ──
internal class Fav(val phone: String, val line: String, val id: String, val at: Long = now())

internal fun Db.favToggle(x: Ex): FavToggleResp {
    val me = who(x); val id = x.s("listing_id")
    if (recs[id] == null) return FavToggleResp(error = "NOT_FOUND")
    if (favs.removeIf { it.phone == me && it.id == id }) return FavToggleResp(false)
    favs += Fav(me, x.s("line"), id); return FavToggleResp(true)
}

internal fun Db.favHas(x: Ex): FavHasResp { val me = who(x); return FavHasResp(favs.any { it.phone == me && it.id == x.q("listing_id") }) }

internal fun Db.favorites(x: Ex): FavoritesResp {
    val me = who(x)
    return FavoritesResp(favs.filter { it.phone == me }.reversed().mapNotNull { f ->
        recs[f.id]?.let { r -> val l = r.l
            FavRow(l.line, l.id, f.at, l.community, l.district, l.rooms, l.area, l.price, l.rent, l.mode, r.status) }
    })
}

internal fun Db.reviewOf(phone: String): ReviewSummary {
    val s = reviews[phone].orEmpty()
    if (s.isEmpty()) return ReviewSummary()
    return ReviewSummary(s.size, Math.round(s.average() * 10) / 10.0, s.count { it >= 4 } * 100 / s.size)
}
