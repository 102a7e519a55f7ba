/*
 * Calls PdfOut under Robolectric to build two documents and inspects what they say: a deal's
 * preparation list and the official contract form. PdfShadow replaces the real PDF drawing.
 * pages() reads the written file back as text and splits it on form-feed characters, one piece per
 * page. The first test also follows PdfOut.open to the chooser it starts and checks the view
 * intent wrapped inside it.
 */
package com.elnora.fslp

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.elnora.fslp.data.FormHouse
import com.elnora.fslp.data.FormMoney
import com.elnora.fslp.data.FormParty
import com.elnora.fslp.data.HandoverPack
import com.elnora.fslp.data.MoneyLine
import com.elnora.fslp.data.MoneyPack
import com.elnora.fslp.data.OfficialForm
import com.elnora.fslp.data.PlaybookOut
import com.elnora.fslp.data.PlaybookPrep
import com.elnora.fslp.data.PlaybookStep
import com.elnora.fslp.ui.PdfOut
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** What PdfOut writes (its text, per page, through PdfShadow) and how it opens a PDF. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PdfShadow::class])
class PdfOutTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private fun pages(f: File) = f.readText().split('\u000c')

    @Test fun `the preparation list - money, handover, steps over several pages, opened through the file provider`() {
        // Forty steps with one preparation each are enough to overflow a page, which the p.size >
        // 1 check below needs. Only step 1 is marked current.
        val steps = (1..40).map { PlaybookStep(n = it, title = "步骤$it", state = if (it == 1) "current" else "", preps = listOf(PlaybookPrep("doc", "材料$it"))) }
        val f = PdfOut.playbook(ctx, PlaybookOut(title = "东方广场 · 买卖", community = "东方广场", escrow_no = "ESC 9/1", steps = steps,
            money = MoneyPack(ok = true, headline = "总价 200 万", taxes = listOf(MoneyLine("契税", 30000, "首套"))),
            handover = HandoverPack(mapOf("水表" to "0123", "电表" to ""), mapOf("钥匙" to true, "门禁卡" to false))))
        // The escrow number ESC 9/1 becomes ESC_9_1: both the space and the slash turn into
        // underscores. The file lands under cacheDir/pdfs with a -准备清单 (preparation list) suffix.
        assertEquals(File(ctx.cacheDir, "pdfs/ESC_9_1-准备清单.pdf"), f)
        val p = pages(f)
        assertTrue(p.size > 1)
        val all = p.joinToString("")
        // Each expected string shows one formatting rule. The title gets · 准备清单 appended. A tax
        // line reads name, amount in 元, then note. A checked handover item is prefixed 已勾. The
        // state current is shown as 进行中 and an empty state as 未到. A prep of kind doc is tagged
        // [材料].
        listOf("东方广场 · 买卖 · 准备清单", "契税 30000 元 · 首套", "水表 0123", "已勾 钥匙", "1. 步骤1（进行中）", "□ [材料] 材料40", "40. 步骤40（未到）")
            .forEach { assertTrue(it, all.contains(it)) }
        // Both the meter with an empty reading (电表) and the unchecked item (门禁卡) must be left out
        // of the output entirely.
        listOf("电表", "门禁卡").forEach { assertFalse(it, all.contains(it)) }
        PdfOut.open(ctx, f)
        // open() is expected to start a chooser rather than the viewer itself. The view intent is
        // read from the chooser's EXTRA_INTENT.
        val chooser = shadowOf(ctx).nextStartedActivity
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The URI uses the com.elnora.fslp.fileprovider authority and the pdfs path. The Chinese
        // file name appears in its Uri.encode form.
        assertEquals("content://com.elnora.fslp.fileprovider/pdfs/" + Uri.encode(f.name), view.dataString)
        assertEquals("application/pdf", view.type)
    }

    @Test fun `the official form - sale, rent and unsupported templates`() {
        val house = FormHouse("成都", "锦江区", "春熙路街道", "东方广场", 89.7, "FS271828")
        // The first party gives only a masked phone, so placeholders are expected for the missing
        // name and ID. The contract number is empty and signed is false, which leaves the draft
        // header ending in an empty number and adds the not-yet-signed notice.
        val sale = pages(PdfOut.officialForm(ctx, OfficialForm("sale", "成都存量房买卖合同", "", false, FormParty(phone_masked = "138****0001"),
            FormParty(legal_name = "张三", id_no = "1101**********0021"), house, FormMoney(1_000_000, 50_000)))).joinToString("")
        // The area 89.7 must print as 89㎡, so it is cut, not rounded. The remaining 950000 元 is
        // the price 1,000,000 minus the 50,000 intent money.
        listOf("【平台套打稿 · 非正式网签件 · 】", "平台要点合同尚未双签", "甲方 （未填实名）　证件 —　138****0001", "乙方 张三　证件 1101**********0021",
            "坐落 成都锦江区春熙路街道东方广场　建筑面积 89㎡　核验编码 FS271828", "剩余 950000 元", "第四条 网签备案")
            .forEach { assertTrue(it, sale.contains(it)) }
        assertTrue(File(ctx.cacheDir, "pdfs/form-制式套打.pdf").isFile)
        // Here the third FormMoney value is the monthly rent, 3200. No deposit rule is passed, yet
        // the text is expected to show 押一付一 (one month's deposit, one month paid).
        val rent = pages(PdfOut.officialForm(ctx, OfficialForm("rent", contract_no = "HT1", money = FormMoney(0, 3200, 3200), sale = false))).joinToString("")
        assertTrue(rent, rent.contains("月租金 3200 元　押付 押一付一　意向金 3200 元"))
        assertTrue(rent.contains("第四条 租赁备案（可选）"))
        // For an unsupported template, only the not-applicable notice must appear, and none of the
        // contract clauses.
        val farm = pages(PdfOut.officialForm(ctx, OfficialForm("unsupported", contract_no = "HT2"))).joinToString("")
        assertTrue(farm.contains("宅基地农房 / 院落不适用住建制式合同"))
        assertFalse(farm.contains("第一条 当事人"))
    }
}
