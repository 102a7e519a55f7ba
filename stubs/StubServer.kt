// Stand-in for the real fslp backend: a small in-memory server used by the tests and the start
// command (never shipped in the app). JDK HttpServer + Gson, the app's data classes as wire types.
package stubs

import com.elnora.fslp.data.GeoCatalog
import com.elnora.fslp.data.Listing
import com.elnora.fslp.data.NotifyRow
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

/** The backend stand-in. versionCode/versionName feed downloads/app-latest.json; policyVersion the privacy policy. */
class StubServer(
    var versionCode: Int = 18,
    var versionName: String = "1.7.8",
    var policyVersion: String = "v1.0",
) {
    private var http: HttpServer? = null
    private val db = Db(this)

    /** Binds 127.0.0.1:[port] (0 = any free port) and returns the bound port. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { serve(it) }
        s.start(); http = s
        return s.address.port
    }

    fun stop() { http?.stop(0); http = null }

    private fun serve(he: HttpExchange) {
        var code = 200; var type = "application/json; charset=utf-8"
        val bytes = try {
            val path = he.requestURI.rawPath.split('/').joinToString("/") { URLDecoder.decode(it, "UTF-8") }
            val query = (he.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val x = Ex(query, he.requestBody.readBytes(), he.requestHeaders,
                he.requestHeaders.getFirst("Host") ?: "127.0.0.1", he.remoteAddress.address.hostAddress)
            val r = routes.firstOrNull { it.first == he.requestMethod && it.second.matches(path) } ?: throw HttpErr(404, "NOT_FOUND")
            x.groups = r.second.matchEntire(path)!!.groupValues.drop(1)
            when (val out = r.third(db, x)) {
                is Raw -> { type = out.type; out.bytes }
                else -> db.gson.toJson(out).toByteArray()
            }
        } catch (e: HttpErr) {
            code = e.code; "{\"error\":\"${e.message}\"}".toByteArray()
        } catch (e: Exception) {
            code = 500; "{\"error\":\"${e.javaClass.simpleName}\"}".toByteArray()
        }
        he.responseHeaders.add("Content-Type", type)
        he.sendResponseHeaders(code, bytes.size.toLong())
        he.responseBody.use { it.write(bytes) }
    }

    private fun r(m: String, p: String, h: Db.(Ex) -> Any) = Triple(m, Regex(p), h)

    private val routes = listOf(
        r("GET", "/api/sale/listings") { listings(it, "sale") },
        r("GET", "/api/rent/listings") { listings(it, "rent") },
        r("GET", "/api/biz/listings") { bizListings(it) },
        r("GET", "/api/(sale|rent|biz)/listings/([^/]+)") { detail(it) },
        r("POST", "/api/publish") { publish(it) },
        r("POST", "/api/biz/publish") { bizPublish(it) },
        r("GET", "/api/owner/listings") { ownerListings(it) },
        r("POST", "/api/owner/status") { ownerStatus(it) },
        r("POST", "/api/owner/price") { ownerPrice(it) },
        r("POST", "/api/bump") { bump(it) },
        r("POST", "/api/photo/upload") { upload(it, "photo") },
        r("POST", "/api/env/upload") { upload(it, "env") },
        r("POST", "/api/vr/upload") { upload(it, "vr") },
        r("POST", "/api/vr/scan") { vrScan(it) },
        r("GET", "/api/vr/status") { vrStatus(it) },
        r("GET", "/api/publish/ref-price") { refPrice(it) },
        r("POST", "/api/ai/copy") { aiCopy(it) },
        r("GET", "/api/geo/catalog") { catalog },
        r("GET", "/api/geo/city") { geoCity(it) },
        r("GET", "/api/geo/districts") { geoDistricts(it) },
        r("GET", "/api/site/info") { siteInfo(it) },
        r("GET", "/api/stats/live") { liveStats(it) },
        r("GET", "/api/city/demand") { cityDemand(it.q("city")) },
        r("POST", "/api/city/notify") { cityNotify(it) },
        r("GET", "/api/city/nearby") { cityNearby(it) },
        r("GET", "/downloads/app-latest.json") { appLatest(it) },
        r("POST", "/api/auth/code") { sendCode(it) },
        r("POST", "/api/auth/verify") { verify(it) },
        r("POST", "/api/auth/logout") { logout(it) },
        r("GET", "/api/me") { me(it) },
        r("GET", "/api/profile") { profileOf(who(it)) },
        r("PUT", "/api/profile") { saveProfile(it) },
        r("GET", "/api/(sale|rent|biz)/tours/slots") { com.elnora.fslp.data.SlotsResp(slots()) },
        r("POST", "/api/(sale|rent|biz)/tours") { bookTour(it) },
        r("POST", "/api/tourmgr/cancel") { cancelTour(it) },
        r("GET", "/api/me/favorite") { favorites(it) },
        r("POST", "/api/me/favorite/toggle") { favToggle(it) },
        r("GET", "/api/me/favorite/has") { favHas(it) },
        r("GET", "/api/review/of/([^/]+)") { reviewOf(it.groups[0]) },
        r("POST", "/api/deal/intent") { createIntent(it) },
        r("POST", "/api/deal/intent/status") { intentStatus(it) },
        r("GET", "/api/deal/intents") { intents(it) },
        r("POST", "/api/contract/from-intent") { contractFromIntent(it) },
        r("POST", "/api/contract/sign") { contractSign(it) },
        r("GET", "/api/contract/contracts") { contracts(it) },
        r("GET", "/api/contract/form/([0-9]+)") { officialForm(it) },
        r("GET", "/api/deal/today") { today(it) },
        r("GET", "/api/deal/playbook") { playbookGet(it) },
        r("POST", "/api/deal/playbook/act") { playbookAct(it) },
        r("PUT", "/api/deal/portrait") { savePortrait(it) },
        r("PUT", "/api/deal/handover") { saveHandover(it) },
        r("GET", "/api/notify/list") { notifyList(it) },
        r("POST", "/api/notify/read") { notifyRead(it) },
        r("DELETE", "/api/account") { deleteAccount(it) },
        r("GET", "/api/privacy/policy") { privacyPolicy() },
        r("POST", "/api/privacy/consent") { privacyConsent(it) },
        r("GET", "/stub/(.+)") { file(it) },
    )
}

/** Starts the stub for the start command / a manual run: `StubServerKt [port]`. */
fun main(args: Array<String>) {
    val port = StubServer().start(args.firstOrNull()?.toIntOrNull() ?: 8898)
    println("stub server on http://127.0.0.1:$port/")
    Thread.currentThread().join()
}

internal class HttpErr(val code: Int, msg: String) : Exception(msg)
internal class Raw(val type: String, val bytes: ByteArray)

/** One request: query values, JSON body fields and the Authorization header. */
internal class Ex(val query: Map<String, String>, val body: ByteArray, val headers: Headers, val host: String, val ip: String) {
    var groups: List<String> = emptyList()
    fun q(k: String) = query[k]?.trim().orEmpty()
    private val json: JsonObject by lazy { runCatching { JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject }.getOrNull() ?: JsonObject() }
    fun s(k: String): String = json.get(k)?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
    fun d(k: String): Double = s(k).toDoubleOrNull() ?: 0.0
    fun l(k: String): Long = d(k).toLong()
    fun obj(k: String): JsonObject = json.get(k)?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
    fun fields(): Map<String, String> = json.keySet().associateWith { s(it) }
    val bearer: String get() = headers.getFirst("Authorization").orEmpty().removePrefix("Bearer").trim()
}

/** A listing plus the state the wire Listing does not carry. */
internal class Rec(var l: Listing, var status: String = "live") {
    var bumpedAt = 0L
    val env = mutableListOf<String>()
    val vr = mutableListOf<String>()
    var vrStatus = "none"
}

/** All in-memory state, loaded from seed.json at start. */
internal class Db(val cfg: StubServer) {
    val gson = GsonBuilder().disableHtmlEscaping().create()
    val catalog: GeoCatalog = loadCatalog()
    val geo = HashMap<String, Map<String, List<String>>>()
    val recs = LinkedHashMap<String, Rec>()
    val reviews = HashMap<String, List<Int>>()
    val files = HashMap<String, ByteArray>()
    val codes = HashMap<String, Pair<String, Long>>()
    val tokens = HashMap<String, String>()
    val demand = HashMap<String, MutableSet<String>>()
    val consents = mutableListOf<String>()
    val bumps = HashMap<String, MutableList<Long>>()
    val tours = mutableListOf<Tour>()
    val favs = mutableListOf<Fav>()
    val profiles = HashMap<String, Map<String, String>>()
    val intents = mutableListOf<Intent>()
    val contracts = mutableListOf<Contract>()
    val notes = mutableListOf<Pair<String, NotifyRow>>()
    val deals = HashMap<Long, Deal>()
    private var seq = 1000L
    fun next() = ++seq

    init {
        val seed = JsonParser.parseString(text("/seed.json", "stubs/seed.json")!!).asJsonObject
        seed.getAsJsonObject("geo").entrySet().forEach { (c, ds) ->
            geo[c] = ds.asJsonObject.entrySet().associate { (d, ss) -> d to ss.asJsonArray.map { it.asString } }
        }
        seed.getAsJsonArray("listings").forEach { e ->
            val l = gson.fromJson(e, Listing::class.java)
            recs[l.id] = Rec(l.copy(listed_at = now() - e.asJsonObject.get("age_h").asLong * 3600))
        }
        seed.getAsJsonObject("reviews").entrySet().forEach { (p, a) -> reviews[p] = a.asJsonArray.map { it.asInt } }
        files["/stub/photo.png"] = resource("/photo.png", "stubs/photo.png")!!
    }

    /** The app's bundled catalog is the one source of truth for cities. */
    private fun loadCatalog(): GeoCatalog =
        text("/assets/geo-catalog.json", "src/main/assets/geo-catalog.json")?.let { gson.fromJson(it, GeoCatalog::class.java) } ?: GeoCatalog()

    private fun resource(cp: String, file: String): ByteArray? =
        javaClass.getResourceAsStream(cp)?.use { it.readBytes() } ?: File(file).takeIf { it.isFile }?.readBytes()

    private fun text(cp: String, file: String) = resource(cp, file)?.toString(Charsets.UTF_8)

    fun cityName(code: String?) = catalog.cities.firstOrNull { it.code == code }?.name ?: code.orEmpty()

    /** The phone of a live token, else 401. */
    fun who(x: Ex): String = tokens[x.bearer] ?: throw HttpErr(401, "UNAUTHORIZED")

    fun file(x: Ex): Raw {
        val p = "/stub/" + x.groups[0]
        val b = files[p] ?: throw HttpErr(404, "NOT_FOUND")
        return Raw(if (p.endsWith(".png")) "image/png" else "image/jpeg", b)
    }
}

internal fun now() = System.currentTimeMillis() / 1000
internal fun mask(p: String) = if (p.length >= 7) p.take(3) + "****" + p.takeLast(4) else p
