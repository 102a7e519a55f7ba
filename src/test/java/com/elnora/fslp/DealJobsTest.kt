/*
 * Exercises offers, intents, contracts and the deal-progress page. Most tests first set up the
 * stub's state with the harness's deal(). deal() logs in BUYER and OWNER over the API and advances
 * one intent to a given stage. The test then signs in the party under test, launches, and checks
 * what 我的 and the flow page show.
 */
package com.elnora.fslp

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** Jobs 8 and 11-14: offers, intents, contracts, the deal flow and today's actions. */
class DealJobsTest : AppTest() {

    @Test fun `job 8 - an offer from the detail escrows 2 percent, then is withdrawn on 我的`(): Unit = with(app) {
        signIn(BUYER)
        launch()
        tap("已验真 FS271828")
        tap("出意向")
        type("出价（万元）", "200")
        // 2% of a 200 万 offer is 40,000 元, above the 2 万 minimum quoted on the detail.
        see("本次意向金：40,000 元", sub = true)
        tap("确认提交")
        see("意向金 40,000 元 已进监管户", sub = true)
        tap("←"); tab("我的")
        see("意向金 · 我发出的（1）")
        tap("撤回意向（退款）")
        see("已撤回·退款")
    }

    @Test fun `an offer is refused logged out and with an incomplete profile`(): Unit = with(app) {
        launch()
        tap("已验真 FS271828")
        tap("出意向")
        see("出意向需先登录", sub = true)
        // Logged out, the dialog explains why and keeps submit disabled, so no request is sent.
        see("确认提交").assertIsNotEnabled()
        tap("取消")
        signIn(BUYER, profile = false)
        tap("出意向")
        type("出价（万元）", "200")
        tap("确认提交")
        // With profile = false the buyer has no name, ID or bank account, and the refusal comes at
        // submit, not when the dialog opens.
        see("出价失败：请先在「我的」填写真实姓名、证件号与收款银行账户")
    }

    @Test fun `job 11 - the owner rejects one intent, accepts another and generates its contract`(): Unit = with(app) {
        // Both S1 and S4 belong to OWNER, so the owner receives two intents.
        deal("S1"); deal("S4")
        signIn(OWNER)
        launch()
        tab("我的")
        see("意向金 · 我收到的（2，业主视角）")
        // tap acts on the first matching node, so with two rows each button reaches one intent.
        tap("拒绝（退款）")
        see("已拒绝·退款")
        tap("接受意向")
        see("已接受")
        tap("生成电子合同")
        see("合同已生成 HT", sub = true)
    }

    @Test fun `job 12 - the buyer signs a contract and opens its fill-in form page`(): Unit = with(app) {
        deal(to = 2)
        signIn(BUYER)
        launch()
        tab("我的")
        see("电子合同（1）")
        tap("电子签署合同（自动存证上链）")
        // Waits until both the sign button and its in-progress label are gone, meaning the signing
        // call has returned.
        waitUntil(10_000) { count("签署中…") + count("电子签署合同（自动存证上链）") == 0 }
        see("签署中")
        tap("填表签署")
        val i = started()!!
        assertEquals(Intent.ACTION_VIEW, i.action)
        // The form opens in a browser at the server's base URL with the contract id in the query.
        assertTrue(i.dataString!!.startsWith("http://127.0.0.1:$port/contract-form?id="))
    }

    @Test fun `job 13 - the deal flow saves portrait, action and handover and exports both PDFs`(): Unit = with(app) {
        val id = deal(to = 3)
        signIn(BUYER)
        launch()
        tab("我的")
        see("已成交")
        tap("看进度")
        see("当前：网签备案")
        see("交易画像（还缺 6 项）")
        tap("贷款"); tap("保存画像")
        // Choosing 贷款 fills one more portrait item, so the missing count drops from 6 to 5.
        see("交易画像（还缺 5 项）")
        see("商业贷款 · 30 年 · 首付 600,000 元", sub = true)
        see("窗口与办事")
        tap("已办备案，回填备案号")
        type("备案号 / 网签号", "WQ2024001")
        tap("提交")
        // Submitting a filing number moves the current step from 网签备案 to 缴税过户.
        see("当前：缴税过户")
        type("水表 读数", "0123")
        press(onAllNodes(isToggleable())[0])
        tap("保存交接")
        // The save button is disabled while saving. Waiting for it to re-enable ensures the save
        // finished before the page is left.
        waitUntil(10_000) { onAllNodes(hasText("保存交接") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        tap("‹ 返回"); tap("看进度")
        see("0123")
        // Reopening the flow shows the reading and the first checkbox again, so both outlived the
        // page.
        onAllNodes(isToggleable())[0].assertIsOn()
        val pdfs = File(act.cacheDir, "pdfs")
        tap("导出准备清单")
        assertEquals(Intent.ACTION_CHOOSER, started()!!.action)
        // The checklist is written to cacheDir/pdfs, named after the escrow id, by the time the
        // share chooser starts.
        assertTrue(File(pdfs, "ESC$id-准备清单.pdf").isFile)
        tap("导出制式文书草稿")
        // The draft's file name is not fixed here, so the test polls for any file with that
        // suffix.
        waitUntil(10_000) { pdfs.list()!!.any { it.endsWith("-制式套打.pdf") } }
        assertEquals(Intent.ACTION_CHOOSER, started()!!.action)
    }

    @Test fun `job 14 - today's action on 我的 opens the deal flow`(): Unit = with(app) {
        deal()
        signIn(BUYER)
        launch()
        tab("我的")
        see("今日动作")
        // With one intent in escrow and not yet accepted, today's action is the owner's
        // acceptance. Tapping it opens that deal's flow.
        tap("业主接受")
        see("当前：业主接受")
        see("东方广场 · 买卖")
    }
}
