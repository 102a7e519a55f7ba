/*
 * Builds A4 PDFs from deal data. playbook turns a PlaybookOut into a checklist, and officialForm
 * turns an OfficialForm into a form draft. Each first builds an ordered list of text-and-paint
 * pairs, then hands it to write, which lays out every block with StaticLayout and saves the file
 * under the cache's pdfs folder. open then passes the returned file to a PDF viewer through a
 * FileProvider URI.
 */
package com.elnora.fslp.ui

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.core.content.FileProvider
import com.elnora.fslp.data.OfficialForm
import com.elnora.fslp.data.PlaybookOut
import java.io.File
import java.io.FileOutputStream

/**
 * 用 Android 内置 PdfDocument 生成本地 PDF，排版走 StaticLayout。
 */
object PdfOut {
    private const val W = 595;
    /**
     * Sizes are in PDF points, so the text column is W - 2*M = 507 wide.
     */
    private const val H = 842      // A4 @72dpi
    private const val M = 44;
    /**
     * Default colour for every paint from paint(); the warn paint in officialForm replaces it.
     */
    private val TEXT = 0xFF18241F.toInt()

    /** 准备清单。 */
    fun playbook(ctx: Context, p: PlaybookOut): File {
        val title = paint(16f, true)
        val h2 = paint(13f, true)
        val body = paint(11f)
        val small = paint(10f)

        // Blocks are drawn in the order they are added, and each block's paint decides whether it
        // renders as a title, heading, body or small text.
        val blocks = buildList<Pair<String, TextPaint>> {
            add("${p.title} · 准备清单" to title)
            // 页眉：小区、区域、监管编号、合同号、办理窗口
            add(listOf(p.community, p.district, p.escrow_no, p.contract_no, p.office)
                .filter { it.isNotBlank() }.joinToString(" · ") to small)
            add("本页由系统按当前交易档案自动套打，打开即可查阅。不是住建网签件，也不代替窗口正式文本。" to small)

            // 资金试算
            p.money?.let { m ->
                if (m.ok) {
                    // The money section appears only when money is present and its ok flag is
                    // true.
                    add("资金试算（估算，以窗口核定为准）" to h2)
                    add(m.headline to body)
                    m.taxes.forEach { add("${it.name} ${it.amount} 元 · ${it.note}" to body) }
                    m.loans.forEach { add("${it.label} 月供 ${it.monthly} 元 · 利息 ${it.interest} 元" to body) }
                    m.timeline.forEach { add("${it.title} ${it.amount} 元 · ${it.note}" to small) }
                    m.fund?.verdict?.takeIf { it.isNotBlank() }?.let { add(it to body) }
                }
            }
            // 窗口
            p.desk?.let { d ->
                add("窗口预约 / 水电过户" to h2)
                d.book.forEach { add("${it.title} ${it.where} ${it.phone} ${it.tip}" to body) }
                d.utils.forEach { add("${it.name} ${it.phone} · ${it.how}" to small) }
                // School documents are listed only when school exists and needed is true.
                d.school?.takeIf { it.needed }?.docs?.forEach { add("入学 $it" to body) }
            }
            // 验收
            p.handover?.let { hv ->
                if (hv.meters.isNotEmpty() || hv.checks.isNotEmpty()) {
                    // The heading is added only if there is at least one meter or check. Meters
                    // with blank readings are skipped, and only checks whose value is true are
                    // listed.
                    add("交房验收" to h2)
                    hv.meters.forEach { (k, v) -> if (v.isNotBlank()) add("$k $v" to body) }
                    hv.checks.filterValues { it }.keys.forEach { add("已勾 $it" to body) }
                }
            }
            // 分阶段：每阶段的提醒和清单
            p.steps.forEach { s ->
                val tag = when (s.state) { "done" -> "已完成"; "current" -> "进行中"; "fail" -> "已终止"; else -> "未到" }
                // Any state other than done, current or fail, including unknown values, gets the
                // not-yet label.
                add("${s.n}. ${s.title}（$tag）" to h2)
                if (s.hint.isNotBlank()) add(s.hint to small)
                // Recognised kinds are mapped to labels; any other kind is printed as its raw
                // string.
                s.preps.forEach { add("□ [${ when (it.kind) { "doc" -> "材料"; "money" -> "资金"; "warn" -> "注意"; "people" -> "到场"; "act" -> "要做"; else -> it.kind } }] ${it.text}" to body) }
            }
        }

        // The name falls back to "deal" when escrow_no is blank. Because it is the same for the
        // same deal, a later call overwrites the earlier cached file.
        return write(ctx, "${safeName(p.escrow_no.ifBlank { "deal" })}-准备清单.pdf", blocks)
    }

    /** 制式文书套打草稿。 */
    fun officialForm(ctx: Context, f: OfficialForm): File {
        val title = paint(16f, true)
        val h2 = paint(13f, true)
        val body = paint(11f)
        val small = paint(10f)
        val warn = paint(11f).apply { color = 0xFFB4432F.toInt() }

        val s = f.seller; val b = f.buyer; val h = f.house; val m = f.money
        val loc = listOf(h.city, h.district, h.street, h.community).filter { it.isNotBlank() }.joinToString("")
        val blocks = buildList<Pair<String, TextPaint>> {
            add("【平台套打稿 · 非正式网签件 · ${f.contract_no}】" to warn)
            add(f.title to title)
            add((if (f.signed) "平台要点合同已双签" else "平台要点合同尚未双签") to small)
            // The "unsupported" template replaces every numbered clause with a single notice.
            if (f.template == "unsupported") {
                add("宅基地农房 / 院落不适用住建制式合同，请按当地专项要求办理。" to body)
            } else {
                add("第一条 当事人" to h2)
                add("甲方 ${s.legal_name.ifBlank { "（未填实名）" }}　证件 ${s.id_no.ifBlank { "—" }}　${s.phone_masked}" to body)
                add("乙方 ${b.legal_name.ifBlank { "（未填实名）" }}　证件 ${b.id_no.ifBlank { "—" }}　${b.phone_masked}" to body)
                add("第二条 标的房屋" to h2)
                // Area is shown only when positive and is truncated, so 89.6 prints as 89.
                val area = if (h.area > 0) "建筑面积 ${h.area.toInt()}㎡" else ""
                add("坐落 $loc　$area　核验编码 ${h.verify_code}" to body)
                add("权属以不动产登记簿及权利证书为准（本套打稿不代替权证）" to small)
                if (f.sale) {
                    add("第三条 成交价款与定金" to h2)
                    add("成交总价 ${m.offer} 元　定金（意向金转入）${m.amount} 元　剩余 ${m.offer - m.amount} 元" to body)
                    add("支付与监管：网签备案后按网签合同号办理资金监管。平台要点协议不替代监管协议。" to body)
                    add("第四条 网签备案" to h2)
                } else {
                    add("第三条 租期、租金与押金" to h2)
                    // Rent uses offer when it is positive, otherwise rent, otherwise 0.
                    add("月租金 ${if (m.offer > 0) m.offer else (m.rent ?: 0L)} 元　押付 ${m.deposit_rule.ifBlank { "押一付一" }}　意向金 ${m.amount} 元" to body)
                    add("第四条 租赁备案（可选）" to h2)
                }
                f.filing.let { fl ->
                    add(
                        if (f.sale) {
                            "应到 ${fl.office.ifBlank { "当地住建" }} 办理${fl.title}。未取得网签号前，本套打稿不代替正式备案件。"
                        } else {
                            "租赁以本平台双签合同履约为准。网上备案可选，不去房管局也能入住。需要公积金或居住证时再到 ${fl.office.ifBlank { "当地住房租赁平台" }} 办理。"
                        } to body,
                    )
                    // The filing number is printed only after it has been filled in.
                    if (fl.no.isNotBlank()) add("已回填备案号 ${fl.no}" to body)
                }
            }
            add("姓名、证件、坐落、价款均取自双方交易档案与房源快照，打开本 PDF 即可查阅当前套打结果。" to small)
        }
        return write(ctx, "${safeName(f.contract_no.ifBlank { "form" })}-制式套打.pdf", blocks)
    }

    fun open(ctx: Context, f: File) {
        // The authority must match a FileProvider declared for this package, and that provider's
        // paths must cover cacheDir/pdfs, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
        val i = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK lets this start from a non-Activity context.
        ctx.startActivity(Intent.createChooser(i, "查阅 PDF").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun paint(size: Float, bold: Boolean = false) = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size; color = TEXT; typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    /**
     * Every character outside ASCII letters, digits, underscore, hyphen and the CJK range becomes
     * an underscore, and the result is cut to 40 characters, so "A/B 12" becomes "A_B_12".
     */
    private fun safeName(s: String) = s.replace(Regex("[^A-Za-z0-9_\\-\\u4e00-\\u9fff]"), "_").take(40)
    private fun write(ctx: Context, name: String, blocks: List<Pair<String, TextPaint>>): File {
        val doc = PdfDocument()
        var page = doc.startPage(PdfDocument.PageInfo.Builder(W, H, 1).create())
        var canvas: Canvas = page.canvas
        var y = M.toFloat()
        // Finishes the current page before starting the next one, numbered pages.size + 1, and
        // resets y to the top margin.
        fun newPage() { doc.finishPage(page); page = doc.startPage(PdfDocument.PageInfo.Builder(W, H, doc.pages.size + 1).create()); canvas = page.canvas; y = M.toFloat() }
        for ((text, paint) in blocks) {
            val lay = StaticLayout.Builder.obtain(text, 0, text.length, paint, W - 2 * M)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).setLineSpacing(0f, 1.15f).build()
            // A block that would cross the bottom margin moves whole to a fresh page; blocks are
            // never split.
            if (y + lay.height > H - M) newPage()
            // Save and restore keep the translate to this block, so the next block is placed from
            // the origin again.
            canvas.save(); canvas.translate(M.toFloat(), y); lay.draw(canvas); canvas.restore()
            // Adds an 8pt gap between blocks.
            y += lay.height + 8f
        }
        // The last page has to be finished before writeTo is called.
        doc.finishPage(page)
        val dir = File(ctx.cacheDir, "pdfs").apply { mkdirs() }
        val f = File(dir, name)
        FileOutputStream(f).use { doc.writeTo(it) }
        doc.close()
        return f
    }
}
