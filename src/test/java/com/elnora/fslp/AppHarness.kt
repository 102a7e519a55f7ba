package com.elnora.fslp

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elnora.fslp.data.BuyerApi
import com.elnora.fslp.data.FromIntentBody
import com.elnora.fslp.data.FslpApi
import com.elnora.fslp.data.IntentBody
import com.elnora.fslp.data.IntentStatusBody
import com.elnora.fslp.data.PartyProfileBody
import com.elnora.fslp.data.PhoneBody
import com.elnora.fslp.data.PublishBody
import com.elnora.fslp.data.SignBody
import com.elnora.fslp.data.Store
import com.elnora.fslp.data.TourBody
import com.elnora.fslp.data.VerifyBody
import com.elnora.fslp.ui.CitySession
import com.elnora.fslp.ui.PublishDraft
import java.io.OutputStream
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.StubServer

const val BUYER = "13900000001"
const val OWNER = "13800000001" // seed owner of S1 (东方广场) and S4
const val OWNER2 = "13700000001" // owns only what a test publishes

/**
 * Base of the app tests. The screen is tall so that whole screens and lists are composed; its width
 * stays Robolectric's 320dp, since a wider one makes a dialog holding a text field never idle
 * (robolectric/robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h5000dp", shadows = [PdfShadow::class])
abstract class AppTest {
    @get:Rule val app = AppRule()
}

/**
 * Robolectric has no native PDF writer, so this stands in for PdfDocument's native side: each page
 * keeps the text drawn on it, and writeTo writes those texts, pages split by form feeds.
 */
@Implements(PdfDocument::class)
class PdfShadow {
    private val infos = mutableListOf<PdfDocument.PageInfo>()
    private val pages = mutableListOf<StringBuilder>()

    @Implementation fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val sb = StringBuilder().also { pages += it }
        val canvas = object : Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)) {
            override fun drawText(t: CharArray, i: Int, n: Int, x: Float, y: Float, p: Paint) { sb.append(t, i, n) }
            override fun drawText(t: String, x: Float, y: Float, p: Paint) { sb.append(t) }
            override fun drawText(t: String, s: Int, e: Int, x: Float, y: Float, p: Paint) { sb.append(t, s, e) }
            override fun drawText(t: CharSequence, s: Int, e: Int, x: Float, y: Float, p: Paint) { sb.append(t, s, e) }
            override fun drawTextRun(t: CharArray, i: Int, n: Int, ci: Int, cn: Int, x: Float, y: Float, r: Boolean, p: Paint) { sb.append(t, i, n) }
            override fun drawTextRun(t: CharSequence, s: Int, e: Int, cs: Int, ce: Int, x: Float, y: Float, r: Boolean, p: Paint) { sb.append(t, s, e) }
        }
        return PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }.newInstance(canvas, info)
    }
    @Implementation fun finishPage(page: PdfDocument.Page) { infos += page.info }
    @Implementation fun getPages(): List<PdfDocument.PageInfo> = infos
    @Implementation fun writeTo(out: OutputStream) = out.write(pages.joinToString("\u000c").toByteArray())
    @Implementation fun close() {}
}

/**
 * Per test: a stub server on a free port, Store pointed at it (privacy agreed, city 成都), the
 * app-wide session objects back at their start values; [launch] starts MainActivity as a user does.
 */
class AppRule(private val c: ComposeTestRule = createEmptyComposeRule()) : ComposeTestRule by c {
    val stub = StubServer()
    var port = 0
    lateinit var act: MainActivity
    private var sc: ActivityScenario<MainActivity>? = null

    override fun apply(base: Statement, description: Description): Statement = c.apply(object : Statement() {
        override fun evaluate() {
            port = stub.start()
            Store.init(ApplicationProvider.getApplicationContext())
            Store.baseUrl = "http://127.0.0.1:$port/"
            Store.privacyAgreedVersion = "v1.0"; Store.city = "cd"; Store.cityName = "成都"
            inlineCalls()
            try { base.evaluate() } finally { sc?.close(); stub.stop() }
        }
    }, description)

    /**
     * Store's clients, built as Store builds them except that OkHttp runs each call on the calling
     * thread. Compose tests run effects unconfined, so an answer taken on an OkHttp thread would go
     * on running the app there; in the app, Dispatchers.Main brings it back to the main thread.
     */
    private fun inlineCalls() {
        val direct = object : AbstractExecutorService() {
            override fun execute(r: Runnable) = r.run()
            override fun shutdown() {}
            override fun shutdownNow() = mutableListOf<Runnable>()
            override fun isShutdown() = false
            override fun isTerminated() = false
            override fun awaitTermination(t: Long, u: TimeUnit) = true
        }
        val r = Retrofit.Builder().baseUrl(Store.baseUrl).client(OkHttpClient.Builder().dispatcher(Dispatcher(direct)).build())
            .addConverterFactory(GsonConverterFactory.create()).build()
        mapOf("cachedApi" to r.create(FslpApi::class.java), "cachedBuyerApi" to r.create(BuyerApi::class.java), "cachedBase" to Store.baseUrl)
            .forEach { (k, v) -> Store.javaClass.getDeclaredField(k).apply { isAccessible = true }.set(null, v) }
    }

    /** (Re)starts MainActivity as after a process start: only what Store keeps survives. */
    fun launch() {
        sc?.close()
        fun put(o: Any, k: String, v: Any?) = o.javaClass.getDeclaredField("$k\$delegate").let {
            it.isAccessible = true
            @Suppress("UNCHECKED_CAST") (it.get(null) as MutableState<Any?>).value = v
        }
        mapOf("code" to "", "name" to "选择城市", "ready" to false, "open" to listOf("cd", "sz", "zz"),
            "groups" to emptyList<Any>(), "districts" to emptyList<Any>(), "streets" to emptyList<Any>())
            .forEach { (k, v) -> put(CitySession, k, v) }
        val draft = Store.publishDraftJson
        PublishDraft.clear(); Store.publishDraftJson = draft
        PublishDraft.javaClass.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(null, false)
        sc = ActivityScenario.launch(MainActivity::class.java).apply { onActivity { act = it } }
    }

    private val navTab = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
    private fun m(t: String, sub: Boolean): SemanticsMatcher = hasText(t, substring = sub) and !navTab

    /** Waits for a node showing [t], outside the bottom bar's tabs; on failure lists what is shown. */
    fun see(t: String, sub: Boolean = false): SemanticsNodeInteraction {
        try { c.waitUntil(10_000) { c.onAllNodes(m(t, sub)).fetchSemanticsNodes().isNotEmpty() } } catch (e: ComposeTimeoutException) {
            val shown = c.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { r -> generateSequence(listOf(r)) { l -> l.flatMap { it.children }.ifEmpty { null } }.flatten() }
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(it.config.getOrNull(SemanticsProperties.EditableText)) }
            throw AssertionError("\"$t\" not on screen; it shows: $shown", e)
        }
        return c.onAllNodes(m(t, sub))[0]
    }
    fun gone(t: String, sub: Boolean = false) = c.waitUntil(10_000) { c.onAllNodes(m(t, sub)).fetchSemanticsNodes().isEmpty() }
    fun count(t: String, sub: Boolean = false) = c.onAllNodes(m(t, sub)).fetchSemanticsNodes().size
    fun absent(t: String, sub: Boolean = false) = assertEquals(t, 0, count(t, sub))
    fun press(n: SemanticsNodeInteraction, a: SemanticsPropertyKey<AccessibilityAction<() -> Boolean>> = SemanticsActions.OnClick) {
        n.performSemanticsAction(a); c.waitForIdle()
    }
    fun tap(t: String, sub: Boolean = false) = press(see(t, sub))
    /** Both at once, so a list still loading or not yet refiltered does not pass. */
    fun swap(hidden: String, shown: String) = try { c.waitUntil(10_000) { count(shown) > 0 && count(hidden) == 0 } } catch (e: ComposeTimeoutException) { see(shown); absent(hidden) }
    fun type(label: String, v: String) { see(label).performTextReplacement(v); c.waitForIdle() }
    fun tab(label: String) = press(c.onNode(hasText(label) and navTab))
    fun started(): Intent? { c.waitForIdle(); return shadowOf(act).nextStartedActivity }

    /** Answers the image picker with [n] readable images. */
    fun pick(n: Int) {
        val req = shadowOf(act).nextStartedActivityForResult
        val uris = (1..n).map { i ->
            Uri.parse("content://test/img$i.png").also { shadowOf(act.contentResolver).registerInputStreamSupplier(it) { "png$i".byteInputStream() } }
        }
        val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }

    /** Logs [phone] in at the stub (with a complete profile if [profile]) and returns its bearer. */
    fun user(phone: String, profile: Boolean = true): String = runBlocking {
        val t = "Bearer " + Store.api.verify(VerifyBody(phone, Store.api.sendCode(PhoneBody(phone)).demo_code!!)).token
        if (profile) Store.api.saveProfile(t, PartyProfileBody("张三", id_no = "110105194912310021", bank_name = "工商银行", bank_account = "6222000011112222"))
        t
    }

    /** The app starts logged in as [phone]. */
    fun signIn(phone: String, profile: Boolean = true) {
        Store.token = user(phone, profile).removePrefix("Bearer "); Store.phone = phone
    }

    /** BUYER books a tour of S1 as a guest. */
    fun tour() = runBlocking { Store.api.bookTour("sale", "", TourBody("S1", "李四", BUYER, Store.api.tourSlots("sale").slots[0])) }

    /** OWNER2's sale listing 测试苑 (88㎡, 120 万); returns its id. */
    fun listing(): String = runBlocking {
        Store.api.publish(user(OWNER2), PublishBody("sale", district = "锦江区", community = "测试苑", area = 88.0, price = 1_200_000)).listing_id!!
    }

    /** BUYER's offer on [listing]; [to]: 0 in escrow, 1 accepted, 2 contract drawn, 3 signed by both. Returns the intent id. */
    fun deal(listing: String = "S1", to: Int = 0): Long = runBlocking {
        val b = user(BUYER); val o = user(OWNER); val api = Store.buyerApi
        api.createIntent(b, IntentBody(BUYER, "sale", listing, 2_000_000))
        val id = api.intents(b, BUYER).sent.first().id
        if (to >= 1) api.intentStatus(o, IntentStatusBody(OWNER, id, "accepted"))
        if (to >= 2) {
            val cid = api.contractFromIntent(b, FromIntentBody(BUYER, id)).contract!!.id
            if (to >= 3) { api.contractSign(b, SignBody(BUYER, cid)); api.contractSign(o, SignBody(OWNER, cid)) }
        }
        id
    }
}
