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

// Turns card grids, pipelines, verdict blocks, paragraphs and subheadings of generated HTML into Word content.
object AiaDocxConverter {

    // ── m-card-grid → card grid table ──────────────────────────────

    private fun renderCardGrid(xwpf: XWPFDocument, el: Element, palette: ThemePalette) {
        // Keeps only the outermost cards. A card whose ancestor card also lies inside el is
        // skipped here, so it gets no cell of its own in the grid.
        val cards = el.select(".m-card").filter { c ->
            c.parents().none { it != el && it.hasClass("m-card") && it.parents().contains(el) }
        }
        // A grid without any cards falls back to rendering its children as ordinary content.
        if (cards.isEmpty()) {
            renderChildren(xwpf, el, palette)
            return
        }

        // The column count comes from a class such as o-card-grid-3, and only one digit is read.
        // Without that class it is the card count capped at 3, so 5 cards become rows of 3 and 2.
        val perRow = el.classNames()
            .mapNotNull { Regex("o-card-grid-(\\d)").find(it)?.groupValues?.get(1)?.toIntOrNull() }
            .firstOrNull() ?: minOf(cards.size, 3)

        // The clamp maps o-card-grid-0 to 1 column and o-card-grid-9 to 4. Each row is its own
        // table sized to its chunk, so the last row may be narrower.
        for (chunk in cards.chunked(perRow.coerceIn(1, 4))) {
            val cells = cardRow(xwpf, chunk.size)
            chunk.forEachIndexed { i, card ->
                val hasAccent = card.classNames().any { it.startsWith("m-card-") }
                styleCard(cells[i], palette, if (hasAccent) resolveCardColor(card, palette) else null)
                fillCard(cells[i], card, palette)
            }
            // This 4-pt empty paragraph keeps consecutive row tables apart, so they stay separate
            // tables.
            xwpf.createParagraph().apply { spacingAfter = 0; createRun().setFontSize(4) }
        }
        addSpacer(xwpf)
    }

    private fun renderCard(xwpf: XWPFDocument, card: Element, palette: ThemePalette) {
        val cells = cardRow(xwpf, 1)
        val cell = cells.first()
        val hasAccent = card.classNames().any { it.startsWith("m-card-") }
        styleCard(cell, palette, if (hasAccent) resolveCardColor(card, palette) else null)
        fillCard(cell, card, palette)

        // Render canvas charts as text tables inline
        for (cv in card.select("canvas[data-chart]")) {
            renderChartAsTable(xwpf, cv, palette)
        }
        addSpacer(xwpf)
    }

    private fun fillCard(cell: XWPFTableCell, card: Element, palette: ThemePalette) {
        val cardAccent = resolveCardColor(card, palette)
        // This is a mutable flag shared across the recursive fillCardWalk calls, so a change made
        // deep in the walk is seen by later siblings.
        val first = Ref.BooleanRef()
        first.element = true
        fillCardWalk(first, cell, cardAccent, palette, card)
        tightParas(cell, 40)
    }

    // ── m-pipeline → horizontal node table ──────────────────────

    private fun renderPipeline(xwpf: XWPFDocument, el: Element, palette: ThemePalette) {
        val nodes = el.select(".m-pipe-node")
        if (nodes.isEmpty()) return

        // At most 6 nodes are shown and later ones are dropped. Arrows fill the gaps between them,
        // so 4 nodes give 7 columns with arrows at indices 1, 3 and 5.
        val colCount = minOf(nodes.size, 6)
        val totalCols = colCount * 2 - 1  // nodes + arrows
        val table = xwpf.createTable(2, totalCols)
        table.setWidth("100%")
        removeTableBorders(table)

        for (i in 0 until colCount) {
            val node = nodes[i]
            val title = node.selectFirst(".m-pipe-node-t")?.text() ?: ""
            val desc = node.selectFirst(".m-pipe-node-d")?.text() ?: ""

            val colIdx = i * 2
            val titleCell = table.getRow(0).getCell(colIdx)
            titleCell.setText(""); titleCell.color = palette.surfaceBg
            val tp = titleCell.paragraphs.first()
            tp.alignment = ParagraphAlignment.CENTER
            val trun = tp.createRun(); trun.setText(title); trun.isBold = true; trun.fontSize = 10
            trun.setColor(palette.accent); trun.fontFamily = "맑은 고딕"

            val descCell = table.getRow(1).getCell(colIdx)
            descCell.setText(""); descCell.color = palette.surfaceBg
            val dp = descCell.paragraphs.first()
            dp.alignment = ParagraphAlignment.CENTER
            val drun = dp.createRun(); drun.setText(desc); drun.fontSize = 9
            drun.setColor(palette.textSecondary); drun.fontFamily = "맑은 고딕"

            // Arrow between nodes
            if (i < colCount - 1) {
                val arrowIdx = colIdx + 1
                val arrowCell = table.getRow(0).getCell(arrowIdx)
                arrowCell.setText("")
                val ap = arrowCell.paragraphs.first()
                ap.alignment = ParagraphAlignment.CENTER
                val arun = ap.createRun(); arun.setText("→"); arun.fontSize = 14
                arun.setColor(palette.accent); arun.fontFamily = "맑은 고딕"
                // Narrow the arrow column's second row
                val arrowCell2 = table.getRow(1).getCell(arrowIdx)
                arrowCell2.setText("")
                // Only the second-row arrow cell gets a fixed width of 200, which keeps the arrow
                // columns narrow.
                val cpr = arrowCell2.ctTc.addNewTcPr()
                cpr.addNewTcW().setW(BigInteger.valueOf(200))
            }
        }
        addSpacer(xwpf)
    }

    // ── o-verdict → do/dont blocks ──────────────────────────────

    private fun renderVerdict(xwpf: XWPFDocument, el: Element, palette: ThemePalette) {
        // The do block always comes before the don't block, whatever their order in the HTML.
        // Other children of el are not rendered.
        val doSection = el.selectFirst(".o-verdict-do")
        val dontSection = el.selectFirst(".o-verdict-dont")
        if (doSection != null) renderChildren(xwpf, doSection, palette)
        if (dontSection != null) renderChildren(xwpf, dontSection, palette)
    }

    // ── paragraph → XWPFParagraph ───────────────────────────────

    private fun renderParagraph(xwpf: XWPFDocument, el: Element, palette: ThemePalette) {
        val text = el.text().trim()
        // Elements with no visible text produce no paragraph at all.
        if (text.isEmpty()) return

        if (el.hasClass("a-eyebrow")) {
            val p = xwpf.createParagraph(); p.spacingAfter = 40
            val run = p.createRun(); run.setText(text.uppercase())
            run.fontSize = 9; run.isBold = true; run.setColor(palette.accent); run.fontFamily = "맑은 고딕"
            return
        }

        if (el.hasClass("a-stat")) {
            val p = xwpf.createParagraph(); p.spacingAfter = 0
            val run = p.createRun(); run.setText(text); run.isBold = true
            run.fontSize = if (el.hasClass("a-stat-lg")) 18 else 15
            run.setColor(palette.accent); run.fontFamily = "맑은 고딕"
            return
        }

        val p = xwpf.createParagraph(); p.spacingAfter = 80
        renderInlineContent(p, el, palette, false, false)
        trimLead(p)
    }

    private fun renderInlineContent(
        p: XWPFParagraph, el: Node, palette: ThemePalette,
        bold: Boolean, italic: Boolean
    ) {
        for (child in el.childNodes()) {
            when {
                child is TextNode -> {
                    // Text nodes that are only whitespace produce no run.
                    val t = child.text()
                    if (t.isNotBlank()) {
                        val run = p.createRun(); run.setText(t); run.fontSize = 11; run.fontFamily = "맑은 고딕"
                        if (bold) run.isBold = true
                        if (italic) run.isItalic = true
                    }
                }
                child is Element -> {
                    // Bold and italic are passed down through nested elements. Code runs keep only
                    // bold, while sup and grade runs ignore both.
                    val b = bold || child.tagName() == "strong" || child.tagName() == "b"
                    val it2 = italic || child.tagName() == "em" || child.tagName() == "i"
                    when {
                        child.tagName() == "code" -> {
                            val run = p.createRun(); run.setText(child.text()); run.fontSize = 10
                            run.fontFamily = "Consolas"; run.setColor(palette.accent); if (b) run.isBold = true
                        }
                        child.tagName() == "br" -> p.createRun().addBreak()
                        child.tagName() == "sup" -> {
                            val run = p.createRun(); run.setText(child.text())
                            run.setVerticalAlignment("superscript"); run.fontSize = 8; run.fontFamily = "맑은 고딕"
                            run.setColor(palette.accent)
                        }
                        child.tagName() == "span" && child.hasClass("a-grade") -> {
                            val run = p.createRun(); run.setText(child.text())
                            run.isBold = true; run.fontSize = 11; run.fontFamily = "맑은 고딕"
                            // Grades a, b and c use fixed colours that do not depend on the
                            // palette. Any other grade uses the palette accent.
                            run.setColor(when {
                                child.hasClass("a-grade-a") -> "185632"
                                child.hasClass("a-grade-b") -> "1D4C9E"
                                child.hasClass("a-grade-c") -> "A76122"
                                else -> palette.accent
                            })
                        }
                        else -> renderInlineContent(p, child, palette, b, it2)
                    }
                }
            }
        }
    }

    private fun renderSubheading(xwpf: XWPFDocument, el: Element, palette: ThemePalette, fontSize: Int = 12) {
        val p = xwpf.createParagraph(); p.spacingBefore = 200; p.spacingAfter = 80
        // Keeps the subheading on the same page as the paragraph that follows it.
        p.setKeepNext(true)
        val run = p.createRun(); run.setText(el.text()); run.isBold = true
        run.fontSize = fontSize; run.setColor(palette.accentAlt); run.fontFamily = "맑은 고딕"
    }

}
