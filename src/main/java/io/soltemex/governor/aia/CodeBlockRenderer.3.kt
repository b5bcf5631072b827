package io.soltemex.governor.aia

import java.math.BigInteger
import kotlin.jvm.internal.Ref
import org.apache.poi.xwpf.usermodel.ParagraphAlignment
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xwpf.usermodel.XWPFParagraph
import org.apache.poi.xwpf.usermodel.XWPFTableCell
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

object CodeBlockRenderer {

    private var chartCounter = 0

    var listDepth: Int = 0
        private set

    private val inlineTags = InlineTypographyPass.INLINE_TAGS

    // 코드 하이라이트용 토큰 종류
    private enum class TokenType {
        NORMAL,
        KEYWORD,
        COMMENT,
        STRING,
        NUMBER,
        PREPROCESSOR
    }


    // ─── 메타포 두꺼운 좌측 세로 선 박스 ───

    private fun renderCallout(doc: XWPFDocument, callout: Element, palette: Palette) {
        val isWarn = callout.hasClass("m-callout-warn") || callout.hasClass("m-callout-danger")
        val stripeColor = when {
            // Danger is checked before the warn branch, because danger also sets isWarn and would
            // otherwise get the orange stripe.
            callout.hasClass("m-callout-danger") -> "B03A2E"   // 위험 빨강
            isWarn                               -> "C27A1A"   // 경고 오렌지
            else                                  -> palette.accentAlt
        }

        val table = doc.createTable(1, 1)
        applyNoBorders(table)
        applyColumnWidths(table, listOf(9026))

        val cell = table.getRow(0).getCell(0)
        cell.setText("")
        cell.color = palette.surfaceBg   // 본문 배경과 동일한 미묘한 톤
        applyCellBorders(cell,
            left   = BorderSpec(24, stripeColor),  // 좌측 굵은 stripe
            top    = null, right = null, bottom = null)
        applyCellMargins(cell, top = 160, right = 280, bottom = 160, left = 280)

        var firstParagraph = true
        fun cellParagraph(): XWPFParagraph {
            // The first call reuses the paragraph the cell already holds, so the cell does not
            // open with an empty line.
            return if (firstParagraph) { firstParagraph = false; cell.paragraphs.first() }
            else cell.addParagraph()
        }

        // eyebrow
        callout.selectFirst(".a-eyebrow")?.let { ey ->
            val para = cellParagraph()
            val run = para.createRun()
            run.setText(ey.text().uppercase())
            run.fontSize = 8; run.isBold = true
            run.color = stripeColor
            run.fontFamily = "맑은 고딕"
            run.characterSpacing = 20
        }

        // 본문 paragraph
        val bodyParas = callout.select("p").filter { !it.hasClass("a-eyebrow") }
        // The callout's own text is used only when there is no body paragraph. Lists below are
        // rendered in either case.
        if (bodyParas.isEmpty()) {
            // <p> 없이 텍스트만 있는 경우 callout 자체의 ownText
            val ownText = callout.ownText()
            if (ownText.isNotBlank()) {
                val para = cellParagraph()
                val run = para.createRun()
                run.setText(ownText); run.fontSize = 10
                run.color = palette.textColor
                run.fontFamily = "맑은 고딕"
            }
        }
        for (p in bodyParas) {
            val para = cellParagraph()
            appendRuns(para, p, palette, bold = false, italic = false)
            for (r in para.runs) {
                // Superscript citation runs keep their smaller size and accent colour. Every other
                // run is forced to 10pt.
                val isSup = r.getVerticalAlignment()?.toString() == "superscript"
                if (!isSup) {
                    r.fontSize = 10
                    // A colour already set by appendRuns (code or grade spans) is kept. Only
                    // uncoloured runs get the body colour.
                    r.color = r.color ?: palette.textColor
                }
            }
        }

        // ul/ol — 항목마다 마커와 텍스트를 한 run으로
        for (listEl in callout.select("ul, ol")) {
            for ((i, li) in listEl.select("li").withIndex()) {
                val para = cellParagraph()
                val run = para.createRun()
                // Numbering restarts at 1 for each ol. Bullets are used for ul.
                val marker = if (listEl.tagName() == "ol") "${i + 1}. " else "• "
                run.setText(marker + li.text())
                run.fontSize = 10; run.color = palette.textColor
                run.fontFamily = "맑은 고딕"
            }
        }

        applyCellSpacing(cell, 60)
        addSpacer(doc)
    }


    // ─── 콘셉트 카드 ───

    private fun renderCards(doc: XWPFDocument, grid: Element, palette: Palette) {
        // Keeps only the outermost cards. A card nested inside another card under this grid is
        // dropped here, so it is not drawn as a separate cell next to its parent.
        val cards = grid.select(".m-card").filter { card ->
            card.parents().none { it != grid && it.hasClass("m-card") && it.parents().contains(grid) }
        }
        if (cards.isEmpty()) {
            renderChildren(doc, grid, palette); return
        }

        val colMatch = grid.classNames().firstNotNullOfOrNull { cls ->
            Regex("o-card-grid-(\\d)").find(cls)?.groupValues?.get(1)?.toIntOrNull()
        }
        // The clamp keeps the chunk size at least 1, because chunked throws on 0 (for example from
        // "o-card-grid-0"). The regex reads a single digit, so "o-card-grid-12" yields 1. With no
        // grid class, 5 cards give 3 columns, in rows of 3 and 2.
        val cols = (colMatch ?: minOf(cards.size, 3)).coerceIn(1, 4)

        for (rowCards in cards.chunked(cols)) {
            // Each row gets as many cells as it has cards, so a short last row has fewer cells
            // rather than empty ones.
            val cells = createCellRow(doc, rowCards.size)
            rowCards.forEachIndexed { idx, card ->
                val hasVariant = card.classNames().any { it.startsWith("m-card-") }
                styleCell(cells[idx], palette, if (hasVariant) cardColor(card, palette) else null)
                fillCell(cells[idx], card, palette)
            }
            // 행 사이 spacer
            with(doc.createParagraph()) {
                setSpacingAfter(0)
                // A 4pt run keeps this gap between card rows much thinner than a normal line.
                createRun().setFontSize(4)
            }
        }
        addSpacer(doc)
    }

    private fun renderChartCard(doc: XWPFDocument, section: Element, palette: Palette) {
        val cell = createCellRow(doc, 1).first()
        val hasVariant = section.classNames().any { it.startsWith("m-card-") }
        styleCell(cell, palette, if (hasVariant) cardColor(section, palette) else null)
        fillCell(cell, section, palette)
        for (canvas in section.select("canvas[data-chart]")) {
            renderChart(doc, canvas, palette)
        }
        addSpacer(doc)
    }

    // 카드 내용을 셀에 채우고 셀 하단 간격 적용
    private fun fillCell(cell: XWPFTableCell, card: Element, palette: Palette) {
        val accentColor = cardColor(card, palette)
        // The flag starts true and is passed as a mutable holder rather than a plain Boolean.
        val isFirst = Ref.BooleanRef()
        isFirst.element = true
        appendCardContent(isFirst, cell, accentColor, palette, card)
        applyCellSpacing(cell, 40)
    }


    // ─── 파이프라인 → 가로 표 ───

    private fun renderPipeline(doc: XWPFDocument, pipeline: Element, palette: Palette) {
        val nodes = pipeline.select(".m-pipe-node")
        if (nodes.isEmpty()) return
        val n = minOf(nodes.size, 6)
        // Two rows: titles on top, descriptions below. Nodes sit in even columns and arrows in the
        // odd columns between them, so 4 nodes need 7 columns. Only the first 6 nodes are drawn.
        val table = doc.createTable(2, n * 2 - 1)
        table.setWidth("100%")
        applyNoBorders(table)
        for (i in 0 until n) {
            val node = nodes[i]
            val title = node.selectFirst(".m-pipe-node-t")?.text() ?: ""
            val desc = node.selectFirst(".m-pipe-node-d")?.text() ?: ""

            val mainCol = i * 2
            val t = table.getRow(0).getCell(mainCol)
            t.setText("")
            t.color = palette.surfaceBg
            t.paragraphs.first().alignment = ParagraphAlignment.CENTER
            val r1 = t.paragraphs.first().createRun()
            r1.setText(title); r1.isBold = true; r1.fontSize = 10
            r1.color = palette.accent
            r1.fontFamily = "맑은 고딕"

            val d = table.getRow(1).getCell(mainCol)
            d.setText("")
            d.color = palette.surfaceBg
            d.paragraphs.first().alignment = ParagraphAlignment.CENTER
            val r2 = d.paragraphs.first().createRun()
            r2.setText(desc); r2.fontSize = 9
            r2.color = palette.textSecondary
            r2.fontFamily = "맑은 고딕"

            if (i < n - 1) {
                val arrowCol = mainCol + 1
                val arrow = table.getRow(0).getCell(arrowCol)
                arrow.setText("")
                arrow.paragraphs.first().alignment = ParagraphAlignment.CENTER
                val ar = arrow.paragraphs.first().createRun()
                ar.setText("→"); ar.fontSize = 14
                ar.color = palette.accent
                ar.fontFamily = "맑은 고딕"
                val gap = table.getRow(1).getCell(arrowCol)
                gap.setText("")
                // The cell under each arrow is left empty and given a small fixed width so the
                // arrow columns stay narrow.
                gap.ctTc.addNewTcPr().addNewTcW().w = BigInteger.valueOf(200)
            }
        }
        addSpacer(doc)
    }


    // ─── 판단 카드 ───

    private fun renderVerdict(doc: XWPFDocument, verdict: Element, palette: Palette) {
        val pro = verdict.selectFirst(".o-verdict-do")
        val con = verdict.selectFirst(".o-verdict-dont")

        // Only the first do and first dont block are rendered, always do before dont, whatever
        // their order in the markup.
        if (pro != null) renderChildren(doc, pro, palette)
        if (con != null) renderChildren(doc, con, palette)
    }


    // ─── Paragraph ───

    private fun renderParagraph(doc: XWPFDocument, element: Element, palette: Palette) {
        val text = element.text().trim()
        // Paragraphs with only whitespace produce nothing, not even spacing.
        if (text.isEmpty()) return

        if (element.hasClass("a-eyebrow")) {
            val para = doc.createParagraph()
            para.setSpacingAfter(40)
            val run = para.createRun()
            run.setText(text.uppercase()); run.fontSize = 9; run.isBold = true
            run.color = palette.accent
            run.fontFamily = "맑은 고딕"
            return
        }

        if (element.hasClass("a-stat")) {
            val para = doc.createParagraph()
            para.setSpacingAfter(0)
            val run = para.createRun()
            run.setText(text); run.isBold = true
            run.fontSize = if (element.hasClass("a-stat-lg")) 18 else 15
            run.color = palette.accent
            run.fontFamily = "맑은 고딕"
            return
        }

        val para = doc.createParagraph()
        para.setSpacingAfter(80)
        appendRuns(para, element, palette, bold = false, italic = false)
        trimLeadingSpace(para)
    }

    private fun appendRuns(para: XWPFParagraph, node: Node, palette: Palette, bold: Boolean, italic: Boolean) {
        for (child in node.childNodes()) {
            when (child) {
                is TextNode -> {
                    // Whitespace-only text nodes create no run, so a space standing alone between
                    // two inline elements is not carried over.
                    if (child.text().isBlank()) continue
                    val run = para.createRun()
                    run.setText(child.text()); run.fontSize = 11
                    run.fontFamily = "맑은 고딕"
                    if (bold) run.isBold = true
                    if (italic) run.isItalic = true
                }
                is Element -> {
                    // Bold and italic are inherited by every nested element below a strong/b or
                    // em/i.
                    val b = bold || child.tagName() == "strong" || child.tagName() == "b"
                    val i = italic || child.tagName() == "em" || child.tagName() == "i"
                    when (child.tagName()) {
                        "code" -> {
                            val run = para.createRun()
                            run.setText(child.text()); run.fontSize = 10
                            run.fontFamily = "Consolas"
                            run.color = palette.accent
                            // Inline code takes inherited bold but never italic, and is always
                            // 10pt in the accent colour.
                            if (b) run.isBold = true
                        }
                        "br" -> {
                            para.createRun().addBreak()
                        }
                        "sup" -> {
                            // 인용 ref (①②③) — 작게, 색 (accent), baseline 약간 위
                            val run = para.createRun()
                            run.setText(child.text())
                            // Superscripts ignore inherited bold and italic.
                            run.setVerticalAlignment("superscript")
                            run.fontSize = 8
                            run.fontFamily = "맑은 고딕"
                            run.color = palette.accent
                        }
                        "span" -> {
                            // grade-a / grade-b / grade-c — 등급 색
                            val isGrade = child.hasClass("a-grade")
                            if (isGrade) {
                                val run = para.createRun()
                                run.setText(child.text())
                                run.isBold = true; run.fontSize = 11
                                run.fontFamily = "맑은 고딕"
                                // A grade span without a specific grade class falls back to the
                                // accent colour.
                                run.color = when {
                                    child.hasClass("a-grade-a") -> "185632"
                                    child.hasClass("a-grade-b") -> "1D4C9E"
                                    child.hasClass("a-grade-c") -> "A76122"
                                    else -> palette.accent
                                }
                            } else {
                                appendRuns(para, child, palette, b, i)
                            }
                        }
                        else -> appendRuns(para, child, palette, b, i)
                    }
                }
            }
        }
    }

    private fun renderHeading(doc: XWPFDocument, element: Element, palette: Palette, fontSize: Int = 12) {
        val para = doc.createParagraph()
        para.setSpacingBefore(200)
        para.setSpacingAfter(80)
        // Keep-with-next stops a heading from being left alone at the bottom of a page, separated
        // from its content.
        para.setKeepNext(true)
        val run = para.createRun()
        run.setText(element.text()); run.isBold = true
        run.fontSize = fontSize
        run.color = palette.accentAlt
        run.fontFamily = "맑은 고딕"
    }

}
