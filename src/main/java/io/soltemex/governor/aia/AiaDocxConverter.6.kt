package io.soltemex.governor.aia

import java.io.ByteArrayInputStream
import java.math.BigInteger
import org.apache.poi.util.Units
import org.apache.poi.xwpf.usermodel.ParagraphAlignment
import org.apache.poi.xwpf.usermodel.UnderlinePatterns
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xwpf.usermodel.XWPFTableCell
import org.jsoup.nodes.Element
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth

/**
 * AIA HTML → Word(.docx) 변환기.
 *
 * Apache POI XWPFDocument 기반.
 */
object AiaDocxConverter {

    // ─── 이미지 삽입 ──────────────────────────────────────────────────────────
    private fun renderImage(xwpf: XWPFDocument, el: Element) {
        val src = el.attr("src")
        if (!src.startsWith("data:image/")) return
        try {
            val mimeEnd = src.indexOf(";base64,")
            if (mimeEnd < 0) return
            // "data:image/" is 11 characters, so this keeps only the subtype, e.g. "png" from
            // "data:image/png;base64,...".
            val mimeType = src.substring(11, mimeEnd)
            // ";base64," is 8 characters; everything after it is the encoded payload.
            val base64Data = src.substring(mimeEnd + 8)
            val imageBytes = java.util.Base64.getDecoder().decode(base64Data)

            // Any subtype other than jpeg, jpg or gif is embedded as PNG.
            val picType = when {
                mimeType.contains("jpeg") || mimeType.contains("jpg") -> XWPFDocument.PICTURE_TYPE_JPEG
                mimeType.contains("gif") -> XWPFDocument.PICTURE_TYPE_GIF
                else -> XWPFDocument.PICTURE_TYPE_PNG
            }

            val maxWidthPx = 560
            // Width is capped at 560 px and height keeps the aspect ratio, e.g. 1120×800 becomes
            // 560×400. If the bytes can't be read, a 16:9 box of 560×315 is used.
            val (widthPx, heightPx) = try {
                val img = javax.imageio.ImageIO.read(imageBytes.inputStream())
                if (img != null && img.width > 0) {
                    val w = img.width.coerceAtMost(maxWidthPx)
                    val h = (img.height.toDouble() * w / img.width).toInt()
                    w to h
                } else maxWidthPx to (maxWidthPx * 9 / 16)
            } catch (e: Exception) {
                maxWidthPx to (maxWidthPx * 9 / 16)
            }

            val p = xwpf.createParagraph()
            p.alignment = ParagraphAlignment.CENTER
            p.spacingAfter = 120
            val run = p.createRun()
            ByteArrayInputStream(imageBytes).use { stream ->
                run.addPicture(stream, picType, "image",
                    Units.pixelToEMU(widthPx), Units.pixelToEMU(heightPx))
            }
        } catch (e: Exception) { /* 이미지 실패해도 문서 생성은 계속 */ }
    }

    // ─── 레퍼런스 (ref-item 구조 렌더 + 행간 보정) ────────────────────────────
    private fun renderReferences(xwpf: XWPFDocument, el: Element, p: ThemePalette) {
        el.selectFirst("h2, .a-h2")?.let { h ->
            val par = xwpf.createParagraph().apply {
                setSpacingBefore(120)
                spacingAfter = 200
                // Keeps the heading on the same page as the first reference.
                isKeepNext = true
            }
            par.createRun().apply {
                setText("━  "); color = p.accent; fontSize = 14; fontFamily = "맑은 고딕"
            }
            par.createRun().apply {
                setText(h.text()); isBold = true; fontSize = 14; color = p.accent; fontFamily = "맑은 고딕"
            }
        }

        val items = el.select(".ref-item")
        if (items.isEmpty()) {
            // Without ref-item markup, children are rendered as-is, skipping h2 because the
            // heading was already written above.
            el.children().filter { it.tagName() !in setOf("h2") }.forEach { renderElement(xwpf, it, p) }
            return
        }

        items.forEach { item ->
            val num = item.selectFirst(".ref-num")?.text()?.trim().orEmpty()
            val title = item.selectFirst(".ref-title")?.text()?.trim().orEmpty()
            val meta = item.selectFirst(".ref-meta")
            val linkEl = item.selectFirst("a[href]")

            val par = xwpf.createParagraph().apply {
                // The hanging indent equals the left indent, so the "[n]" label starts at the
                // margin and wrapped lines align at 520 twips after the tab.
                indentationLeft = 520
                setIndentationHanging(520)
                setSpacingBefore(0)
                spacingAfter = 140
                setSpacingBetween(1.15)
                // keepLines stops a single reference from splitting across pages.
                val pPr = this.ctp.pPr ?: this.ctp.addNewPPr()
                if (pPr.keepLines == null) pPr.addNewKeepLines()
            }
            par.createRun().apply {
                setText(if (num.isNotEmpty()) "[$num]" else "•")
                isBold = true; fontSize = 9; color = p.accent; fontFamily = "맑은 고딕"
                addTab()
            }
            par.createRun().apply {
                setText(title); isBold = true; fontSize = 10; color = p.textColor; fontFamily = "맑은 고딕"
            }
            if (meta != null && meta.text().isNotBlank()) {
                par.createRun().addBreak()
                // Runs added from this point on come from the meta content and are restyled to 8
                // pt. An existing color is kept.
                val before = par.runs.size
                renderInlineContent(par, meta, p, bold = false, italic = false)
                par.runs.drop(before).forEach {
                    it.fontSize = 8
                    if (it.color == null) it.color = p.textSecondary
                }
            }
            val href = linkEl?.attr("href")?.trim().orEmpty()
            if (href.startsWith("http")) {
                par.createRun().addBreak()
                val decoded = runCatching {
                    // Literal '+' is escaped first so URLDecoder keeps it as '+' instead of
                    // turning it into a space.
                    java.net.URLDecoder.decode(href.replace("+", "%2B"), "UTF-8")
                }.getOrDefault(href)
                // Long links are shortened for display only, e.g. a 120-character URL shows 70 +
                // "…" + 20 = 91 characters. The hyperlink target stays the full href.
                val shown = if (decoded.length > 96) decoded.take(70) + "…" + decoded.takeLast(20) else decoded
                val r = par.createHyperlinkRun(href)
                r.setText(shown); r.fontSize = 8; r.color = p.accentAlt
                r.underline = UnderlinePatterns.NONE
                r.fontFamily = "맑은 고딕"
            }
        }
    }

    // ─── 푸터 ────────────────────────────────────────────────────────────────
    private fun renderFooter(xwpf: XWPFDocument, footerEl: Element, p: ThemePalette) {
        addSpacer(xwpf)
        xwpf.createParagraph().apply {
            alignment = ParagraphAlignment.CENTER
        }.createRun().apply {
            setText(footerEl.text())
            fontSize = 9; color = p.textSecondary; fontFamily = "맑은 고딕"
        }
    }

    // ─── 캡처 이미지 삽입 ─────────────────────────────────────────────────────
    private fun insertCapturedImage(
        xwpf: XWPFDocument, capture: AiaHtmlPdfConverter.ElementCapture,
    ): Boolean {
        return try {
            val maxWidth = 520
            // Captures wider than 520 px are scaled down proportionally, e.g. 1040×600 becomes
            // 520×300. Narrower ones keep their size.
            val scale = if (capture.width > maxWidth) maxWidth.toDouble() / capture.width else 1.0
            val w = (capture.width * scale).toInt()
            val h = (capture.height * scale).toInt()
            val p = xwpf.createParagraph().apply { setSpacingBefore(80); spacingAfter = 120 }
            val run = p.createRun()
            ByteArrayInputStream(capture.png).use { stream ->
                run.addPicture(stream, XWPFDocument.PICTURE_TYPE_PNG, "capture.png",
                    Units.pixelToEMU(w), Units.pixelToEMU(h))
            }
            true
        } catch (e: Exception) { false }
    }

    // ─── 공통 헬퍼 ────────────────────────────────────────────────────────────
    private fun addSpacer(xwpf: XWPFDocument) {
        val p = xwpf.createParagraph()
        p.spacingAfter = 40
    }

    /** 두 16진 RGB 색을 채널별로 t 비율만큼 섞는다. */
    private fun blend(a: String, b: String, t: Double): String {
        // a and b must be six hex digits with no '#'. Example: blend("ffffff", "000000", 0.30)
        // gives 255×0.7 = 178 per channel, which is "b2b2b2".
        fun ch(o: Int) = ((a.substring(o, o + 2).toInt(16) * (1 - t) + b.substring(o, o + 2).toInt(16) * t)
            .toInt().coerceIn(0, 255)).toString(16).padStart(2, '0')
        return (0..2).joinToString("") { ch(it * 2) }
    }

    /** 라인 컬러 — 표면 배경에 보조 텍스트 색을 30% 섞은 색. */
    private fun lineColor(p: ThemePalette): String = blend(p.surfaceBg, p.textSecondary, 0.30)
    /** 헤더 채움 — 표면 배경에 보조 텍스트 색을 10% 섞은 색. */
    private fun headFill(p: ThemePalette): String = blend(p.surfaceBg, p.textSecondary, 0.10)
    /** 카드 본문 채움 — 헤더 배경에 표면 배경을 35% 섞은 색. */
    private fun cardFill(p: ThemePalette): String = blend(p.headerBg, p.surfaceBg, 0.35)

    private fun setBorder(border: CTBorder, bd: Bd?) {
        // A null side is written as NIL so that side shows no border.
        if (bd == null) { border.`val` = STBorder.NIL; return }
        border.`val` = STBorder.SINGLE
        // The OOXML border size is in eighths of a point.
        border.sz = BigInteger.valueOf(bd.sz)
        border.space = BigInteger.ZERO
        border.color = bd.color
    }

    private fun cellBorders(
        cell: XWPFTableCell,
        top: Bd?, left: Bd?,
        bottom: Bd?, right: Bd?,
    ) {
        val tcPr = cell.ctTc.tcPr ?: cell.ctTc.addNewTcPr()
        val bs = tcPr.tcBorders ?: tcPr.addNewTcBorders()
        setBorder(bs.top ?: bs.addNewTop(), top)
        setBorder(bs.left ?: bs.addNewLeft(), left)
        setBorder(bs.bottom ?: bs.addNewBottom(), bottom)
        setBorder(bs.right ?: bs.addNewRight(), right)
    }

    private fun cellMargins(cell: XWPFTableCell, t: Int, l: Int, b: Int, r: Int) {
        // DXA widths are in twentieths of a point (twips).
        fun w(x: CTTblWidth, v: Int) { x.w = BigInteger.valueOf(v.toLong()); x.type = STTblWidth.DXA }
        val tcPr = cell.ctTc.tcPr ?: cell.ctTc.addNewTcPr()
        val mr = tcPr.tcMar ?: tcPr.addNewTcMar()
        w(mr.top ?: mr.addNewTop(), t)
        w(mr.left ?: mr.addNewLeft(), l)
        w(mr.bottom ?: mr.addNewBottom(), b)
        w(mr.right ?: mr.addNewRight(), r)
    }

    private fun cellVAlign(cell: XWPFTableCell, v: XWPFTableCell.XWPFVertAlign) {
        cell.verticalAlignment = v
    }
}
