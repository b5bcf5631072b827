package io.soltemex.governor.aia

import java.math.BigInteger
import java.net.URLDecoder
import org.apache.poi.util.Units
import org.apache.poi.xwpf.usermodel.ParagraphAlignment
import org.apache.poi.xwpf.usermodel.UnderlinePatterns
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xwpf.usermodel.XWPFParagraph
import org.apache.poi.xwpf.usermodel.XWPFTable
import org.apache.poi.xwpf.usermodel.XWPFTableCell
import org.apache.poi.xwpf.usermodel.XWPFTableRow
import org.jsoup.nodes.Element
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblLayoutType
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth

// This excerpt of CodeBlockRenderer holds its reference list, captions, image embedding,
// table border, margin and column layout, paragraph text trimming and row splitting.
// Members used here but declared elsewhere in the class:
//   class Theme, class BorderSpec, the theme map and two string sets
//   private fun appendRuns(paragraph: XWPFParagraph, node: Node, theme: Theme, Boolean, Boolean)
//   private fun renderElement(document: XWPFDocument, element: Element, theme: Theme)
//   private fun setTableWidthDxa(width: CTTblWidth, value: Int)
object CodeBlockRenderer {

    // 코드 하이라이트 토큰 종류
    private enum class TokenType {
        NORMAL,
        KEYWORD,
        COMMENT,
        STRING,
        NUMBER,
        PREPROCESSOR
    }

    private fun renderReferences(document: XWPFDocument, element: Element, theme: Theme) {
        // h2 타이틀
        val h2 = element.selectFirst("h2, .a-h2")
        if (h2 != null) {
            val heading = document.createParagraph()
            heading.setSpacingBefore(120)
            heading.setSpacingAfter(200)
            // Keeps the heading on the same page as the first reference.
            heading.setKeepNext(true)
            val markerRun = heading.createRun()
            markerRun.setText("━  ")
            markerRun.color = theme.accent
            markerRun.fontSize = 14
            markerRun.fontFamily = "맑은 고딕"

            val headingRun = heading.createRun()
            headingRun.setText(h2.text())
            headingRun.isBold = true
            headingRun.fontSize = 14
            headingRun.color = theme.accent
            headingRun.fontFamily = "맑은 고딕"
        }

        // .ref-item 항목 — 네이티브 paragraph로 그린다
        val refItems = element.select(".ref-item")
        if (refItems.isEmpty()) {
            // fallback: 일반 렌더
            element.children().filterNot { it.tagName() in setOf("h2") }.forEach {
                renderElement(document, it, theme)
            }
            return
        }

        for (item in refItems) {
            val num = item.selectFirst(".ref-num")?.text()?.trim() ?: ""
            val title = item.selectFirst(".ref-title")?.text()?.trim() ?: ""
            val meta = item.selectFirst(".ref-meta")
            val link = item.selectFirst("a[href]")

            // 번호는 내어쓰기, 제목 이하는 들여쓴 위치에 맞춘다
            val paragraph = document.createParagraph()
            // Left indent and hanging indent are equal (520 twips, 26pt), so the number starts at
            // the margin and the tab after it moves the title to the indented edge.
            paragraph.indentationLeft = 520
            paragraph.indentationHanging = 520
            paragraph.setSpacingBefore(0)
            paragraph.setSpacingAfter(140)
            paragraph.spacingBetween = 1.15
            // 한 항목의 줄들이 페이지에서 나뉘지 않도록 keepLines 지정
            val pPr = paragraph.ctp.pPr ?: paragraph.ctp.addNewPPr()
            // The element is added only when absent, so the paragraph never holds two keepLines
            // entries.
            if (pPr.keepLines == null) {
                pPr.addNewKeepLines()
            }

            // Items with no .ref-num text get a bullet instead of an empty "[]".
            val nr = paragraph.createRun(); nr.setText(if (num.isNotEmpty()) "[$num]" else "•")
            nr.isBold = true; nr.fontSize = 9; nr.color = theme.accent; nr.fontFamily = "맑은 고딕"
            nr.addTab()
            val tr = paragraph.createRun(); tr.setText(title)
            tr.isBold = true; tr.fontSize = 10; tr.color = theme.textColor; tr.fontFamily = "맑은 고딕"

            if (meta != null && meta.text().isNotBlank()) {
                paragraph.createRun().addBreak()
                // The count is taken after the break run, so only the runs appendRuns adds get the
                // smaller size. Runs that already carry a color keep it.
                val runCountBefore = paragraph.runs.size
                appendRuns(paragraph, meta, theme, false, false)
                // meta에서 새로 추가된 run만 작게, 색이 없으면 보조색으로
                paragraph.runs.drop(runCountBefore).forEach { run ->
                    run.fontSize = 8
                    if (run.color == null) {
                        run.color = theme.textSecondary
                    }
                }
            }

            val href = link?.attr("href")?.trim() ?: ""
            if (href.startsWith("http")) {
                paragraph.createRun().addBreak()
                // '+'가 공백으로 바뀌지 않도록 보존한 채 디코드, 실패하면 원문 사용
                val decoded = runCatching { URLDecoder.decode(href.replace("+", "%2B"), "UTF-8") }.getOrDefault(href)
                // 긴 URL은 앞 70자 … 뒤 20자로 줄여 표시
                val display = if (decoded.length > 96) decoded.take(70) + "…" + decoded.takeLast(20) else decoded
                // Only the displayed text is decoded and shortened; the link target stays the raw
                // href. '+' is turned into %2B before decoding so a literal plus is not read as a
                // space, and a decode failure falls back to the raw href. A 150-char URL shows as
                // its first 70 chars, an ellipsis and its last 20, 91 in all.
                val hr = paragraph.createHyperlinkRun(href)
                hr.setText(display)
                hr.fontSize = 8; hr.color = theme.accentAlt
                hr.setUnderline(UnderlinePatterns.NONE)
                hr.fontFamily = "맑은 고딕"
            }
        }
    }

    private fun renderCaption(document: XWPFDocument, element: Element, theme: Theme) {
        addSpacer(document)
        val caption = document.createParagraph()
        caption.alignment = ParagraphAlignment.CENTER
        val run = caption.createRun()
        run.setText(element.text())
        run.fontSize = 9
        run.color = theme.textSecondary
        run.fontFamily = "맑은 고딕"
    }

    private fun addImage(document: XWPFDocument, capture: PdfRenderer.ElementCapture): Boolean {
        return try {
            // 폭이 520px를 넘으면 비율을 유지하며 줄인다
            val maxWidthPx = 520
            // For example, a 1040x600 capture gives ratio 0.5 and is drawn at 520x300. Captures
            // 520px wide or narrower keep their size, and toInt truncates fractions.
            val ratio = if (capture.width > maxWidthPx) maxWidthPx.toDouble() / capture.width else 1.0
            val outWidthPx = (capture.width * ratio).toInt()
            val outHeightPx = (capture.height * ratio).toInt()

            val paragraph = document.createParagraph()
            paragraph.setSpacingBefore(80)
            paragraph.setSpacingAfter(120)
            var run = paragraph.createRun()
            capture.png.inputStream().use {
                // 축소된 px를 EMU로 변환
                run.addPicture(
                    it,
                    XWPFDocument.PICTURE_TYPE_PNG,
                    "capture.png",
                    Units.pixelToEMU(outWidthPx),
                    Units.pixelToEMU(outHeightPx)
                )
            }

            true
        } catch (e: Exception) {
            // Any failure while reading or embedding the PNG returns false instead of throwing.
            false
        }
    }

    private fun addSpacer(document: XWPFDocument) {
        val spacer = document.createParagraph()
        spacer.setSpacingAfter(40)
    }

    // ============================================================
    // Word 테이블 렌더링
    // ============================================================

    private fun blendColors(base: String, overlay: String, alpha: Double): String {
        // Both colors must be 6-digit hex without '#', or parseInt throws. For example, base
        // FFFFFF, overlay 000000 and alpha 0.30 give 255*0.7 = 178.5, truncated to 178, so the
        // result is "b2b2b2". Output is lowercase.
        val baseInt = Integer.parseInt(base, 16)
        val overlayInt = Integer.parseInt(overlay, 16)
        val baseChannels = intArrayOf((baseInt shr 16) and 0xFF, (baseInt shr 8) and 0xFF, baseInt and 0xFF)
        val overlayChannels = intArrayOf((overlayInt shr 16) and 0xFF, (overlayInt shr 8) and 0xFF, overlayInt and 0xFF)
        return (0 until 3).joinToString("") { channel ->
            val value = (baseChannels[channel] * (1 - alpha) + overlayChannels[channel] * alpha).toInt().coerceIn(0, 255)
            value.toString(16).padStart(2, '0')
        }
    }

    /**
     * Alpha is the share of the second color, so 0.30 moves surfaceBg 30% toward textSecondary.
     */
    private fun blendAccent(theme: Theme): String = blendColors(theme.surfaceBg, theme.textSecondary, 0.30)
    private fun blendFaint(theme: Theme): String = blendColors(theme.surfaceBg, theme.textSecondary, 0.10)
    private fun blendBorder(theme: Theme): String = blendColors(theme.headerBg, theme.surfaceBg, 0.35)

    private fun applyBorder(border: CTBorder, spec: BorderSpec?) {
        if (spec == null) {
            // An explicit nil makes this side show no border instead of leaving it unset.
            border.`val` = STBorder.NIL
            return
        }

        border.`val` = STBorder.SINGLE
        // OOXML border size is in eighths of a point, so a size of 4 draws a half-point line.
        border.sz = BigInteger.valueOf(spec.size.toLong())
        border.space = BigInteger.ZERO
        border.color = spec.color
    }

    private fun applyCellBorders(cell: XWPFTableCell, top: BorderSpec?, left: BorderSpec?, bottom: BorderSpec?, right: BorderSpec?) {
        // Existing property elements are reused, so repeated calls overwrite values instead of
        // adding duplicates.
        val tcPr = cell.ctTc.tcPr ?: cell.ctTc.addNewTcPr()
        val borders = tcPr.tcBorders ?: tcPr.addNewTcBorders()

        applyBorder(borders.top ?: borders.addNewTop(), top)
        applyBorder(borders.left ?: borders.addNewLeft(), left)
        applyBorder(borders.bottom ?: borders.addNewBottom(), bottom)
        applyBorder(borders.right ?: borders.addNewRight(), right)
    }

    private fun applyCellMargins(cell: XWPFTableCell, top: Int, left: Int, bottom: Int, right: Int) {
        val tcPr = cell.ctTc.tcPr ?: cell.ctTc.addNewTcPr()
        val margins = tcPr.tcMar ?: tcPr.addNewTcMar()
        setTableWidthDxa(margins.top ?: margins.addNewTop(), top)
        setTableWidthDxa(margins.left ?: margins.addNewLeft(), left)
        setTableWidthDxa(margins.bottom ?: margins.addNewBottom(), bottom)
        setTableWidthDxa(margins.right ?: margins.addNewRight(), right)
    }

    private fun setCellAlignment(cell: XWPFTableCell, align: XWPFTableCell.XWPFVertAlign) {
        cell.setVerticalAlignment(align)
    }

    private fun applyColumnWidths(table: XWPFTable, widths: List<Int>) {
        // Fixed layout makes Word use the given widths instead of fitting columns to content.
        val tblPr = table.ctTbl.tblPr ?: table.ctTbl.addNewTblPr()
        (tblPr.tblLayout ?: tblPr.addNewTblLayout()).type = STTblLayoutType.FIXED

        val totalWidth = tblPr.tblW ?: tblPr.addNewTblW()
        // The table width is the sum of the columns in dxa, so [2000, 3000] gives 5000.
        totalWidth.w = BigInteger.valueOf(widths.sum().toLong())
        totalWidth.type = STTblWidth.DXA

        val grid = table.ctTbl.tblGrid ?: table.ctTbl.addNewTblGrid()
        // The grid is cleared first so a second call does not append extra columns.
        while (grid.sizeOfGridColArray() > 0) {
            grid.removeGridCol(0)
        }
        widths.forEach { width ->
            grid.addNewGridCol().w = BigInteger.valueOf(width.toLong())
        }

        table.rows.forEach { row ->
            row.tableCells.forEachIndexed { index, cell ->
                if (index < widths.size) {
                    // Cells past the end of widths keep whatever width they already had.
                    val tcPr = cell.ctTc.tcPr ?: cell.ctTc.addNewTcPr()
                    val tcWidth = tcPr.tcW ?: tcPr.addNewTcW()
                    tcWidth.w = BigInteger.valueOf(widths[index].toLong())
                    tcWidth.type = STTblWidth.DXA
                }
            }
        }
    }

    private fun applyCellSpacing(cell: XWPFTableCell, spacingAfter: Int = 0) {
        cell.paragraphs.forEach { paragraph ->
            if (paragraph.indentationHanging <= 0) {
                // Paragraphs with a positive hanging indent keep their own spacing.
                paragraph.setSpacingBefore(0)
                paragraph.setSpacingAfter(spacingAfter)
                paragraph.spacingBetween = 1.2
            }
        }

        // 각 문단의 첫 텍스트 run 앞쪽 공백을 제거한다.
        cell.paragraphs.forEach { paragraph ->
            trimLeadingSpace(paragraph)
        }
    }

    private fun trimLeadingSpace(paragraph: XWPFParagraph) {
        // Only the first run with text is trimmed. If that run is all whitespace it becomes empty,
        // and leading spaces in later runs remain.
        val firstRunWithText = paragraph.runs.firstOrNull { !it.text().isNullOrEmpty() } ?: return
        val text = firstRunWithText.text()
        val trimmed = text.trimStart()
        if (trimmed != text) {
            // Position 0 replaces the run's existing text instead of appending to it.
            firstRunWithText.setText(trimmed, 0)
        }
    }

    private fun preventRowSplit(row: XWPFTableRow) {
        // Keeps each row whole on one page.
        row.setCantSplitRow(true)
    }
}
