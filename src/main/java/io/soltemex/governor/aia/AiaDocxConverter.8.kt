package io.soltemex.governor.aia

import java.math.BigInteger
import org.apache.poi.xwpf.usermodel.ParagraphAlignment
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xwpf.usermodel.XWPFParagraph
import org.jsoup.nodes.Element
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder

object AiaDocxConverter {

    private var elementCaptures: Map<String, List<AiaHtmlPdfConverter.ElementCapture>> = emptyMap()
    /**
     * Counts pre blocks in document order so each one maps to the capture at the same index in
     * elementCaptures["pre"].
     */
    private var preIndex = 0

    // ══════════════════════════════════════════════════════════════════
    //  코드 블록 렌더링 (색상 코드 + 줄번호 + 캡처 이미지)
    // ══════════════════════════════════════════════════════════════════

    private fun renderCodeBlock(xwpf: XWPFDocument, el: Element, palette: ThemePalette) {
        // 캡처된 PNG 가 충분히 크면 이미지로 우선 삽입
        val pIdx = preIndex++
        val preCaptures = elementCaptures["pre"]
        // When there are more pre blocks than captures, the extra blocks get null here and are
        // rendered as text.
        val preCap = preCaptures?.getOrNull(pIdx)

        // Captures of 2000 bytes or less are ignored. If insertion returns false, the block falls
        // through to text rendering. Either way, preIndex has already advanced, so later blocks
        // stay aligned.
        if (preCap != null && preCap.png.size > 2000) {
            if (insertCapturedImage(xwpf, preCap)) return
        }

        // 콘텐츠 추출
        val codeEl = el.selectFirst("code") ?: el
        // A data-lang attribute takes precedence over a language- class. If neither is present,
        // lang is null and no label is emitted.
        val lang = codeEl.attr("data-lang").ifBlank {
            val cls = codeEl.className()
            if (cls.startsWith("language-")) cls.removePrefix("language-") else null
        }
        val rawText = codeEl.wholeText()
        val lines = rawText.lines().toMutableList()
        // Only leading and trailing blank lines are dropped. Interior blank lines are kept so the
        // line numbers match the source.
        while (lines.isNotEmpty() && lines.first().isBlank()) lines.removeFirst()
        while (lines.isNotEmpty() && lines.last().isBlank()) lines.removeLast()
        // An all-blank block emits nothing, not even the label, but it still consumes its capture
        // index.
        if (lines.isEmpty()) return

        val codeFontSize = 9
        val lnFontSize = 8

        // 언어 라벨
        if (lang != null) {
            val labelP = xwpf.createParagraph()
            // Spacing is in twentieths of a point, so 120 gives 6pt above the label.
            labelP.spacingBefore = 120
            labelP.spacingAfter = 0
            // Keeps the label on the same page as the code table that follows.
            labelP.setKeepNext(true)
            val labelRun = labelP.createRun()
            labelRun.setText(lang.uppercase())
            labelRun.fontSize = lnFontSize
            labelRun.isBold = true
            labelRun.setColor(palette.textSecondary)
            labelRun.fontFamily = "Consolas"
        }

        // 2-cell table = [line numbers gutter | code body]
        val table = xwpf.createTable(1, 2)
        table.setWidth("100%")

        val tblPr = table.ctTbl.tblPr ?: table.ctTbl.addNewTblPr()
        val borders = tblPr.addNewTblBorders()
        borders.addNewTop().apply { `val` = STBorder.SINGLE; color = "DDDDDD" }
        borders.addNewBottom().apply { `val` = STBorder.SINGLE; color = "DDDDDD" }
        borders.addNewLeft().apply { `val` = STBorder.SINGLE; color = "DDDDDD" }
        borders.addNewRight().apply { `val` = STBorder.SINGLE; color = "DDDDDD" }
        borders.addNewInsideV().apply { `val` = STBorder.SINGLE; color = "EEEEEE" }
        borders.addNewInsideH().apply { `val` = STBorder.NONE }

        val lnCell = table.getRow(0).getCell(0)
        // Resets the cell to its single empty paragraph, which line 0 reuses, so the cell does not
        // start with a stray blank paragraph.
        lnCell.text = ""
        lnCell.setColor("F0EDE8")
        val lnPr = lnCell.ctTc.addNewTcPr()
        lnPr.addNewTcW().apply { w = BigInteger.valueOf(550) }
        val lnMar = lnPr.addNewTcMar()
        lnMar.addNewTop().apply { w = BigInteger.valueOf(60) }
        lnMar.addNewRight().apply { w = BigInteger.valueOf(80) }
        lnMar.addNewLeft().apply { w = BigInteger.valueOf(60) }

        val codeCell = table.getRow(0).getCell(1)
        codeCell.text = ""
        codeCell.setColor(palette.surfaceBg)
        val codePr = codeCell.ctTc.addNewTcPr()
        val codeMar = codePr.addNewTcMar()
        codeMar.addNewTop().apply { w = BigInteger.valueOf(60) }
        codeMar.addNewLeft().apply { w = BigInteger.valueOf(120) }
        codeMar.addNewRight().apply { w = BigInteger.valueOf(80) }

        // 줄번호
        lines.forEachIndexed { index, _ ->
            val lnPara: XWPFParagraph = if (index == 0) lnCell.paragraphs.first() else lnCell.addParagraph()
            lnPara.alignment = ParagraphAlignment.RIGHT
            lnPara.spacingAfter = 0
            lnPara.spacingBefore = 0
            val lnRun = lnPara.createRun()
            lnRun.setText("${index + 1}")
            lnRun.fontSize = lnFontSize
            lnRun.fontFamily = "Consolas"
            lnRun.setColor("AAAAAA")
        }

        // 코드 본문
        lines.forEachIndexed { index, line ->
            val codePara: XWPFParagraph = if (index == 0) codeCell.paragraphs.first() else codeCell.addParagraph()
            codePara.spacingAfter = 0
            codePara.spacingBefore = 0

            // Blank lines still get their own paragraph with a space run. This keeps the code
            // cell's paragraph count equal to the gutter's, one per line.
            if (line.isBlank()) {
                val run = codePara.createRun()
                run.setText(" ")
                run.fontSize = codeFontSize
                run.fontFamily = "Consolas"
                return@forEachIndexed
            }

            val tokens = tokenizeLine(line, lang)
            for (token in tokens) {
                val run = codePara.createRun()
                run.setText(token.text)
                run.fontSize = codeFontSize
                run.fontFamily = "Consolas"
                run.setColor(tokenColor(token.type, palette))
                // Keywords are the only token type rendered bold.
                if (token.type == TokenType.KEYWORD) run.isBold = true
            }
        }

        addSpacer(xwpf)
    }

    // ══════════════════════════════════════════════════════════════════
    //  2단 컬럼 렌더링
    // ══════════════════════════════════════════════════════════════════

    private fun renderTwoCol(xwpf: XWPFDocument, el: Element, palette: ThemePalette) {
        val children = el.children()
        // With fewer than two children there is nothing to split, so the children are rendered in
        // sequence.
        if (children.size < 2) {
            renderChildren(xwpf, el, palette)
            return
        }

        // Only the first two children are used. Any further children are not rendered.
        val left = children[0]
        val right = children[1]

        // ── 좌측 블록 (카드/테이블 등) — 독립 렌더링 ──
        if (isBlock(left)) {
            renderElement(xwpf, left, palette)
        } else {
            renderChildren(xwpf, left, palette)
        }

        // ── 우측 블록 — 구조적 요소 포함 여부에 따라 분기 ──
        if (isBlock(right)) {
            renderElement(xwpf, right, palette)
        } else {
            // 자식 중 테이블/차트/카드 등 구조적 블록이 있는지 확인
            val hasStructuredContent = right.select(
                ".m-card, .m-callout, .m-kpi, .m-kpi-card, table, .m-table-wrap, canvas[data-chart], img, figure"
            ).isNotEmpty()

            // Structured blocks are rendered one by one at document level, since they cannot sit
            // inside the single text cell below.
            if (hasStructuredContent) {
                // 구조적 컨텐츠 → 자식별 독립 렌더링
                renderChildren(xwpf, right, palette)
            } else {
                // 텍스트만 있는 우측 컬럼 → 단일 셀 테이블로 감싸기
                val rightText = right.text().trim()
                // If the right column has no text, no table and no spacer are produced.
                if (rightText.isNotEmpty()) {
                    val table = xwpf.createTable(1, 1)
                    table.setWidth("100%")
                    removeTableBorders(table)
                    val cell = table.getRow(0).getCell(0)
                    cell.text = ""
                    cell.setColor(palette.surfaceBg)
                    val cellPr = cell.ctTc.addNewTcPr()
                    val cellMar = cellPr.addNewTcMar()
                    cellMar.addNewTop().apply { w = BigInteger.valueOf(120) }
                    cellMar.addNewBottom().apply { w = BigInteger.valueOf(120) }
                    cellMar.addNewLeft().apply { w = BigInteger.valueOf(180) }
                    cellMar.addNewRight().apply { w = BigInteger.valueOf(180) }

                    // Only direct child elements are walked. Each one maps to eyebrow, heading,
                    // list or plain paragraph styling.
                    for (child in right.children()) {
                        val tag = child.tagName()
                        val classes = child.classNames()
                        when {
                            // eyebrow 라벨
                            classes.contains("a-eyebrow") || (tag == "span" && classes.contains("a-eyebrow")) -> {
                                val p = cell.addParagraph()
                                p.spacingAfter = 40
                                val run = p.createRun()
                                run.setText(child.text().uppercase())
                                run.fontSize = 9
                                run.isBold = true
                                run.setColor(palette.accent)
                                run.fontFamily = "맑은 고딕"
                            }
                            // 제목 (h3, h4)
                            tag == "h3" || tag == "h4" -> {
                                val p = cell.addParagraph()
                                p.spacingAfter = 60
                                val run = p.createRun()
                                run.setText(child.text())
                                run.isBold = true
                                run.fontSize = if (tag == "h3") 12 else 11
                                run.setColor(palette.accentAlt)
                                run.fontFamily = "맑은 고딕"
                            }
                            // 리스트 (ul, ol)
                            tag == "ul" || tag == "ol" -> {
                                val isOrdered = tag == "ol"
                                // select("li") also matches nested items, so they are flattened
                                // into one sequence and numbered continuously.
                                val items = child.select("li")
                                items.forEachIndexed { idx, li ->
                                    val p = cell.addParagraph()
                                    p.spacingAfter = 40
                                    val run = p.createRun()
                                    val prefix = if (isOrdered) "${idx + 1}. " else "• "
                                    run.setText(prefix + li.text())
                                    run.fontSize = 10
                                    run.fontFamily = "맑은 고딕"
                                }
                            }
                            // 일반 텍스트
                            else -> {
                                val text = child.text().trim()
                                if (text.isNotEmpty()) {
                                    val p = cell.addParagraph()
                                    p.spacingAfter = 40
                                    val run = p.createRun()
                                    run.setText(text)
                                    run.fontSize = 10
                                    run.fontFamily = "맑은 고딕"
                                    run.setColor(palette.textColor)
                                }
                            }
                        }
                    }
                    addSpacer(xwpf)
                }
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════
    //  Syntax Highlight Tokenizer
    // ══════════════════════════════════════════════════════════════════

    private enum class TokenType { NORMAL, KEYWORD, COMMENT, STRING, NUMBER, PREPROCESSOR }
}
