/*
 * Tests the account features on 我的 plus two pieces of start-up plumbing: Store.baseUrl
 * normalisation and the update dialog. The login tests go through the stub's demo SMS code, which
 * the app fills in itself. Other tests start signed in through the harness. They then check both
 * the screen and what Store keeps afterwards.
 */
package com.elnora.fslp

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.semantics.SemanticsActions
import com.elnora.fslp.data.Store
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import retrofit2.HttpException

/** Jobs 9, 10, 15 and 19-21 on 我的 and at start-up; login's refusals, the 401 logout, Store.baseUrl. */
class MeJobsTest : AppTest() {

    @Test fun `job 9 - log in with the demo SMS code, log out after confirming`(): Unit = with(app) {
        launch(); tab("我的")
        type("手机号", "13900000009")
        tap("发送验证码")
        see("演示验证码已填入", sub = true)
        tap("登录")
        see("退出登录")
        // The bearer is kept from before logout to prove the server revoked it, not just that the
        // app forgot it.
        val old = Store.bearer()
        tap("退出登录")
        see("退出当前账号？13900000009")
        tap("确定")
        see("手机号验证码登录")
        assertNull(Store.token)
        val e = runCatching { runBlocking { Store.api.me(old, "13900000009") } }.exceptionOrNull()
        // The old token now gets a 401 from me.
        assertEquals(401, (e as HttpException).code())
    }

    @Test fun `login refuses a short phone, an empty code and a wrong code`(): Unit = with(app) {
        launch(); tab("我的")
        type("手机号", "1390000")
        // Seven digits is too short, so sending is disabled.
        see("发送验证码").assertIsNotEnabled()
        type("手机号", "13900000009")
        // No code has been entered yet, so login is disabled.
        see("登录").assertIsNotEnabled()
        tap("发送验证码")
        see("演示验证码已填入", sub = true)
        // A code other than the demo one replaces the filled-in code and must fail verification.
        type("验证码", "12345")
        tap("登录")
        see("验证失败：验证码错误或已过期")
        assertNull(Store.token)
    }

    @Test fun `a 401 on 我的 logs out to the login form`(): Unit = with(app) {
        // This is a token the stub never issued.
        Store.token = "stale"; Store.phone = BUYER
        launch(); tab("我的")
        see("手机号验证码登录")
        // The 401 answering the page's load clears the token and shows the login form.
        assertNull(Store.token)
    }

    @Test fun `job 10 - the profile is saved and reloaded complete`(): Unit = with(app) {
        signIn(BUYER, profile = false)
        launch(); tab("我的")
        see("没有真实姓名和收款账户，权证核验对不上人，意向金也无法结算。请先填写。")
        type("真实姓名（与证件一致）", "王五")
        type("身份证号", "11010519491231002x")
        type("开户行（如 工商银行 / 支付宝 / 微信）", "工商银行")
        type("收款卡号 / 账号", "6222 0000 1111 2222")
        tap("保存交易档案")
        see("资料已齐", sub = true)
        // The ID's trailing x comes back upper-cased and the card number without spaces, as saved.
        see("11010519491231002X")
        see("6222000011112222")
        see("更新交易档案")
    }

    @Test fun `job 15 - messages on 我的 are read on view`(): Unit = with(app) {
        // A guest tour of S1 leaves OWNER one unread message.
        tour()
        signIn(OWNER)
        launch(); tab("我的")
        see("消息（1 · 未读 1）")
        see("新的约看")
        tap("刷新")
        // Viewing the messages marked them read, so after refreshing the count has no unread part.
        see("消息（1）")
    }

    @Test fun `job 19 - account data is deleted after confirming`(): Unit = with(app) {
        signIn(BUYER)
        launch(); tab("我的")
        tap("Delete account data")
        see("Delete account data?")
        tap("确认注销")
        see("手机号验证码登录")
        assertNull(Store.token)
    }

    @Test fun `job 20 - a long press on the studio line opens the server setting, which saves`(): Unit = with(app) {
        launch(); tab("我的")
        see("示例ICP备00000000号")
        // The setting opens only on a long press, so OnLongClick is sent instead of a click.
        press(see("示例工作室 出品"), SemanticsActions.OnLongClick)
        type("baseUrl", "127.0.0.1:$port")
        tap("保存")
        see("已保存，返回首页即生效")
        tap("收起服务器地址")
        see("服务器地址（https://127.0.0.1:$port/）")
    }

    /**
     * No launch here; only the Store.baseUrl setter is under test.
     */
    @Test fun `Store_baseUrl is trimmed and gets a trailing slash, and a scheme only when it has none`() {
        Store.baseUrl = " http://127.0.0.1:8898 "
        assertEquals("http://127.0.0.1:8898/", Store.baseUrl)
        Store.baseUrl = "api.example/v1/"
        assertEquals("https://api.example/v1/", Store.baseUrl)
    }

    @Test fun `job 21 - a newer app version shows a dialog that opens its download`(): Unit = with(app) {
        // The dialog shows only if 19 exceeds BuildConfig.VERSION_CODE.
        stub.versionCode = 19; stub.versionName = "1.7.9"
        launch()
        see("发现新版本 1.7.9")
        see("版本 1.7.9 已发布")
        tap("下载更新")
        val i = started()!!
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("http://127.0.0.1:$port/downloads/fslp-1.7.9.apk", i.dataString)
        // Download clears info before starting the activity, so the dialog goes away.
        gone("发现新版本 1.7.9")
    }
}
