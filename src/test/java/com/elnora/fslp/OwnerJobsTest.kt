/*
 * Drives the app's screens through AppTest's helpers to check the owner's side: the listing wizard
 * for a sale, a business unit and a rental, the controls on 我的 that manage one's listing and its
 * media, and the list of tours booked on one's listings. Some tests seed data first with listing()
 * or tour(), then sign in as an owner and launch. Every check matches exact on-screen text, so
 * changing a label or message in the UI breaks these tests.
 */
package com.elnora.fslp

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import com.elnora.fslp.ui.PublishDraft
import org.junit.Assert.assertEquals
import org.junit.Test

/** Jobs 16-18: publishing, managing one's listings and their media, tours of one's listings. */
class OwnerJobsTest : AppTest() {

    /**
     * Presses the wizard's 上一步 / 关闭 (back / close) control. The tests use it to move back one
     * wizard step: to the price step after a refusal, and to the first step after a restart.
     */
    private fun back() = app.press(app.onNode(hasContentDescription("上一步 / 关闭")))

    /**
     * Walks every wizard step. The reference-price line and the AI copy only appear once the
     * location, rooms, area and price have been filled in. The copy is expected to contain the
     * community name, the layout and the area.
     */
    @Test fun `job 16 - a sale is published step by step with reference price and AI copy, then previewed`(): Unit = with(app) {
        signIn(OWNER2)
        launch(); tab("挂牌")
        tap("下一步 · 位置")
        tap("区县"); tap("锦江区")
        tap("街道"); tap("春熙路街道")
        type("小区名称", "东方广场")
        tap("下一步 · 房屋")
        type("室", "3"); type("面积（㎡）", "100"); type("所在楼层", "5"); type("总楼层", "18")
        tap("下一步 · 价格")
        type("总价（万元）", "200")
        see("参考价（附近 2 套）", sub = true)
        tap("AI 写文案")
        see("东方广场 3室 100㎡ 业主直售", sub = true)
        tap("下一步 · 验真提交")
        type("不动产权证号（验真用）", "川2024成都市不动产权第0001号")
        tap("提交挂牌（免费）")
        see("挂牌完成")
        see("· 产权核验：ok")
        // The verification code is read back from PublishDraft instead of being written into the
        // test. That same code must appear on the completion screen and again on the live listing.
        val code = PublishDraft.verifyCode
        see("已验真 $code")
        tap("看在架房源")
        // The summary is built from the inputs above: the district, 3室 from the rooms, 100㎡, and
        // 5/18 from the floor over the total floors.
        see("锦江区 · 3室 · 100㎡ · 5/18")
        see("已验真 $code")
    }

    /**
     * profile = false signs in without a completed profile. Publishing is therefore expected to
     * fail twice: first for the missing price, then for the missing profile.
     */
    @Test fun `a biz listing is refused without a price, then with an incomplete profile, then published`(): Unit = with(app) {
        signIn(OWNER2, profile = false)
        launch(); tab("挂牌")
        tap("商业")
        tap("下一步 · 位置")
        tap("区县"); tap("锦江区")
        type("小区名称", "春熙路临街商铺")
        tap("下一步 · 房屋")
        type("面积（㎡）", "60")
        tap("下一步 · 价格"); tap("下一步 · 验真提交")
        tap("提交挂牌（免费）")
        // Only the area was entered for this business unit, and the refusal names only the price
        // as missing.
        see("挂牌失败：请填写：价格")
        back()
        type("总价（万元）", "300")
        tap("下一步 · 验真提交")
        tap("提交挂牌（免费）")
        // This is the same text as PROFILE_HINT in the stub server. After this refusal the wizard
        // must stay on the submit step, because the retry below submits again without moving
        // between steps.
        see("挂牌失败：请先在「我的」填写真实姓名、证件号与收款银行账户")
        user(OWNER2)
        tap("提交挂牌（免费）")
        see("挂牌完成")
        see(" · 商业", sub = true)
    }

    /**
     * No data is seeded here. The second launch must reopen the wizard at the location step with
     * the typed community still filled in, and going back must show the 出租 (rent) choice still
     * selected.
     */
    @Test fun `the publish draft is kept across a restart`(): Unit = with(app) {
        launch(); tab("挂牌")
        tap("出租")
        tap("下一步 · 位置")
        type("小区名称", "玉林小区")
        launch(); tab("挂牌")
        see("挂牌 · 位置")
        see("玉林小区")
        back()
        onNode(hasText("出租")).assertIsSelected()
    }

    @Test fun `job 17 - my listing is bumped, repriced, taken down and relisted`(): Unit = with(app) {
        listing(); signIn(OWNER2)
        launch(); tab("我的")
        see("直售 · 锦江区 · 2室 · 88㎡ · 120 万")
        tap("刷新曝光")
        // The message expects one bump used and two left, so three bumps in all.
        see("已刷新曝光（已用 1 次，剩 2 次）")
        tap("改价"); type("总价（万元）", "150"); tap("保存")
        see("已改价：150 万")
        see("直售 · 锦江区 · 2室 · 88㎡ · 150 万")
        tap("下架")
        // Taking the listing down must turn the 下架 (take down) button into 上架 (relist) before the
        // test taps it.
        swap("下架", "上架")
        tap("上架")
        see("已上架"); see("在架")
    }

    /**
     * The id returned by listing() is reused in the expected capture URL at the end. Three picked
     * photos are refused with the 12-photo minimum, and twelve are accepted. After that the media
     * summary changes from 未扫 VR (no VR scan) to VR 重建中 (VR rebuilding).
     */
    @Test fun `photo, environment and VR uploads, the 12-photo VR minimum and the browser VR capture`(): Unit = with(app) {
        val id = listing(); signIn(OWNER2)
        launch(); tab("我的")
        tap("实拍图"); pick(1)
        see("已上传 1 张实拍图")
        tap("环境图"); pick(1)
        see("已上传 1 张环境图")
        see("实拍 1 张 · 环境 1 张 · 未扫 VR")
        tap("选图扫 VR"); pick(3)
        see("VR 重建至少 12 张环拍（当前 3 张）")
        tap("选图扫 VR"); pick(12)
        see("已登记重建（12 张），稍后在详情页看漫游")
        see("实拍 1 张 · 环境 1 张 · VR 重建中")
        tap("浏览器扫描")
        // Browser capture must start an activity whose data is the capture page on the loopback
        // stub port. The page's query carries the line, the listing id and the owner's phone.
        assertEquals("http://127.0.0.1:$port/vr/capture.html?line=sale&id=$id&phone=$OWNER2", started()!!.dataString)
    }

    @Test fun `job 18 - tours of my listings are listed on 我的`(): Unit = with(app) {
        tour(); signIn(OWNER)
        launch(); tab("我的")
        // Only the one seeded tour is expected. The visitor's phone is shown masked as
        // 139****0001, and the tour's state is 待接待 (waiting to be received).
        see("约看我的房（1）")
        see("看房人 李四 （139****0001） 时段", sub = true)
        see("待接待")
    }
}
