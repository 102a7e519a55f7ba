/*
 * Drives the browse screens against the stub server's seed listings and checks each filter by
 * which verified codes appear or disappear. Each test launches the app, then uses the harness to
 * tap dropdowns and tabs. It relies on swap to see one code appear and another vanish in the same
 * wait.
 */
package com.elnora.fslp

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import org.junit.Test

/** Jobs 3, 5, 6 and 7: browsing, a listing's detail, favourites and tours; the list's filter rules. */
class BrowseTest : AppTest() {

    /**
     * Returns the text of the first node holding a verified code, which is the top of the list in
     * composition order. It throws while no code is shown, which is why its polling wraps it in
     * runCatching.
     */
    private fun firstCode() = app.onAllNodes(hasText("已验真 FS", substring = true)).fetchSemanticsNodes()[0]
        .config[SemanticsProperties.Text].map { it.text }.first { it.startsWith("已验真") }

    @Test fun `job 3 - sale and rent lists follow district, street, sort, keyword and rooms, under the live banner`(): Unit = with(app) {
        launch()
        see("本站在架 11 套", sub = true)
        tap("区域 ▾"); tap("武侯区")
        // FS271828 is in 锦江区, so picking 武侯区 must drop it while FS161803 stays.
        swap("已验真 FS271828", "已验真 FS161803")
        tap("街道 ▾"); see("火车南站街道"); tap("玉林街道")
        see("玉林街道 ▾"); see("已验真 FS161803")
        // The district goes back to 全城 before sorting, so the price order is checked over the
        // whole city.
        tap("武侯区 ▾"); tap("全城")
        tap("综合 ▾"); tap("价格↓")
        // The code is already shown before sorting, so only its position at the top proves the
        // order.
        waitUntil(10_000) { runCatching { firstCode() }.getOrNull() == "已验真 FS173205" }
        type("小区/路名/关键词", "东方")
        swap("已验真 FS173205", "已验真 FS314159")
        tab("租房")
        see("已验真 FS223606")
        tap("户型 ▾"); tap("3室")
        swap("已验真 FS223606", "已验真 FS264575")
    }

    @Test fun `biz filters kind and mode at the server and the price range on the device`(): Unit = with(app) {
        launch()
        tab("商业")
        see("已验真 FS282842")
        tap("写字楼")
        swap("已验真 FS282842", "已验真 FS300000")
        tap("写字楼"); tap("租赁")
        swap("已验真 FS282842", "已验真 FS316227")
        tap("上限 ▾"); tap("5000元")
        // The 5000元 cap is applied on the device, on top of the server-side 租赁 filter. FS300000
        // goes, FS316227 stays.
        swap("已验真 FS300000", "已验真 FS316227")
    }

    @Test fun `the sale price range never inverts`(): Unit = with(app) {
        launch()
        tap("下限 ▾"); tap("300万")
        swap("已验真 FS271828", "已验真 FS141421")
        tap("上限 ▾"); tap("200万")
        // A cap of 200万 below the 300万 floor clears the floor instead of leaving an empty range,
        // and the button labels show this.
        see("下限 ▾"); see("≤200万 ▾")
        swap("已验真 FS141421", "已验真 FS314159")
        tap("下限 ▾"); tap("250万")
        // This is the mirror case: a floor above the cap clears the cap.
        see("≥250万 ▾"); see("上限 ▾")
        swap("已验真 FS314159", "已验真 FS141421")
    }

    @Test fun `job 5 - a listing's detail shows photos, summary, note, price band, intent rule and owner reviews`(): Unit = with(app) {
        launch()
        tap("已验真 FS271828")
        see("业主实拍 2 张")
        see("直售 · 锦江区 · 春熙路街道 · 3室2厅2卫 · 119㎡ · 12/32")
        see("215 万")
        see("南北通透，业主自住，满五唯一")
        see("同小区参考区间：158 万 ~ 215 万")
        see("意向金规则：出价的 2%、不低于 2 万 · 进监管户，验真过户后才放款")
        see("业主履约：4.7 星 / 3 单 · 好评 100%")
    }

    @Test fun `job 6 - the detail star favourites a listing, listed on 我的, whose row opens its detail`(): Unit = with(app) {
        signIn(BUYER, profile = false)
        launch()
        tap("已验真 FS271828")
        tap("☆ 关注")
        see("★ 已关注")
        tap("←")
        tap("已验真 FS271828")
        see("★ 已关注")
        tap("←")
        tab("我的")
        see("我的收藏（1）")
        see("在架")
        tap("东方广场")
        see("南北通透，业主自住，满五唯一")
    }

    @Test fun `job 7 - a tour is booked from the detail, listed on 我的 and cancelled`(): Unit = with(app) {
        signIn(BUYER, profile = false)
        launch()
        tap("已验真 FS271828")
        tap("约看这套房")
        // The slot button's text only contains the time, hence the substring match.
        press(see("10:00", sub = true))
        type("姓名", "李四")
        tap("确认")
        see("已预约看房")
        tap("←")
        tab("我的")
        see("我约看的房（1）")
        see("已预约")
        tap("取消预约")
        see("已取消")
    }
}
