/*
 * Covers the start-up privacy gate and the city choice, each with the stub server running and with
 * it stopped. AppRule presets privacy v1.0 and city 成都. Gate tests therefore clear
 * privacyAgreedVersion first, and city tests clear or override Store.city before launch().
 */
package com.elnora.fslp

import com.elnora.fslp.data.Store
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 1, 2 and 4: the privacy gate, the city, an unopened city; and the fallbacks they rest on. */
class GateCityTest : AppTest() {

    @Test fun `job 1 - agreeing to the server's policy stores its version and opens the app`(): Unit = with(app) {
        // Null means never agreed, so the gate shows on launch.
        Store.privacyAgreedVersion = null
        launch()
        see("《业主直聊隐私政策》v1.0", sub = true)
        tap("同意并继续")
        see("已验真 FS271828")
        assertEquals("v1.0", Store.privacyAgreedVersion)
    }

    @Test fun `declining the policy asks again, then finishes the activity`(): Unit = with(app) {
        Store.privacyAgreedVersion = null
        launch()
        tap("不同意")
        tap("再想想")
        gone("确认不同意？")
        // 再想想 closes only the confirmation; the activity keeps running.
        assertFalse(act.isFinishing)
        tap("不同意")
        tap("不同意并退出")
        waitForIdle()
        assertTrue(act.isFinishing)
        // Declining stores nothing, so the gate shows again on the next start.
        assertNull(Store.privacyAgreedVersion)
    }

    @Test fun `a newer policy version gates again`(): Unit = with(app) {
        // The stored v1.0 differs from the served v2.0, so the gate reappears.
        stub.policyVersion = "v2.0"
        launch()
        see("《业主直聊隐私政策》v2.0", sub = true)
        tap("同意并继续")
        see("已验真 FS271828")
        assertEquals("v2.0", Store.privacyAgreedVersion)
    }

    @Test fun `without a server the gate shows the built-in policy and agreeing stores v1_0`(): Unit = with(app) {
        // With the stub stopped, every request fails, so the built-in policy text and version are
        // used.
        stub.stop(); Store.privacyAgreedVersion = null
        launch()
        see("连不上服务器时展示的内置摘要", sub = true)
        tap("同意并继续")
        // 找房 is checked rather than a listing code, since no listings load offline.
        see("找房")
        assertEquals("v1.0", Store.privacyAgreedVersion)
    }

    @Test fun `job 2 - start-up city from the server, the picker's search and a pick reloading districts and listings`(): Unit = with(app) {
        Store.city = ""; Store.cityName = ""
        // Asks the stub which city it resolves for this client, so the test does not hard-code it.
        val here = runBlocking { Store.api.geoCity() }
        launch()
        tap(here.name + " ▾")
        type("搜索城市", "深")
        // Searching 深 must filter out 成都.
        gone("成都 · 已开通")
        tap("深圳 · 已开通")
        // 深圳 has no seeded listings, so the empty message shows.
        see("暂无符合条件的房源，换个筛选条件试试")
        assertEquals("sz", Store.city)
        see("深圳 ▾")
        tap("区域 ▾")
        see("南山区")
        // Districts were reloaded for 深圳, so none of 成都's remain.
        assertEquals(0, count("锦江区"))
    }

    @Test fun `without a server the city is Beijing and the picker lists the bundled catalog`(): Unit = with(app) {
        stub.stop(); Store.city = ""; Store.cityName = ""
        launch()
        // The offline fallback city is 北京, stored under the code beijing.
        tap("北京 ▾")
        see("四川")
        see("洛阳")
        see("成都 · 已开通")
        assertEquals("beijing", Store.city)
    }

    @Test fun `a stored city without a server gets the built-in Chengdu districts and a retry card that recovers`(): Unit = with(app) {
        stub.stop()
        launch()
        // The error card names the base URL the app tried.
        see("连不上服务器（http://127.0.0.1:$port/）", sub = true)
        tap("区域 ▾")
        see("龙泉驿区") // only in the built-in list, not in the stub's
        tap("全城")
        // Restarting on the same port makes the stored base URL reachable again.
        stub.start(port)
        tap("重 试")
        see("已验真 FS271828")
        gone("连不上服务器", sub = true)
    }

    @Test fun `job 4 - an unopened city shows its demand, takes a subscription and jumps to an open city`(): Unit = with(app) {
        Store.city = "beijing"; Store.cityName = "北京"
        signIn(BUYER, profile = false)
        launch()
        see("北京 暂无房源")
        see("本城暂无人订阅开城提醒")
        tap("订阅开城提醒")
        see("已订阅 · 开城第一时间通知 $BUYER")
        see("已有 1 人想在本城找房")
        // The open-city jump lists 成都 with 11 listings, the same count as the live banner in the
        // browse test.
        tap("成都 · 11 套")
        see("已验真 FS271828")
        assertEquals("cd", Store.city)
    }

    @Test fun `logged out, an unopened city offers no subscribe button`(): Unit = with(app) {
        Store.city = "beijing"; Store.cityName = "北京"
        launch()
        see("登录后可订阅开城提醒（「我的」页手机号验证码）。")
        // Logged out, only the hint shows and no subscribe button is offered.
        assertEquals(0, count("订阅开城提醒"))
    }
}
