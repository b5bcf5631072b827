package io.soltemex.governor.aia

import org.apache.poi.xwpf.usermodel.BreakType
import org.apache.poi.xwpf.usermodel.ParagraphAlignment
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xwpf.usermodel.XWPFParagraph
import org.jsoup.nodes.Element

object CodeBlockRenderer {

    private enum class TokenType {
        NORMAL,
        KEYWORD,
        COMMENT,
        STRING,
        NUMBER,
        PREPROCESSOR
    }

    private fun renderKpiCards(doc: XWPFDocument, kpis: List<Element>, theme: Theme) {
        // At most four cards per row. Ten KPIs give rows of 4, 4 and 2, and the last row gets only
        // two columns.
        for (rowKpis in kpis.chunked(4)) {
            val colCount = rowKpis.size

            val row = createCellRow(doc, colCount)

            for (i in rowKpis.indices) {
                val cell = row[i]
                styleCell(cell, theme, null)

                var isFirst = true
                // The first call reuses the paragraph the cell already holds, so no empty line
                // sits above the eyebrow. Later calls append new centered paragraphs.
                fun centeredCellParagraph(): XWPFParagraph {
                    return if (isFirst) {
                        cell.paragraphs[0].also {
                            it.alignment = ParagraphAlignment.CENTER
                            isFirst = false
                        }
                    } else {
                        cell.addParagraph().also { it.alignment = ParagraphAlignment.CENTER }
                    }
                }

                rowKpis[i].selectFirst(".a-eyebrow")?.let { eyebrow ->
                    val eyP = centeredCellParagraph()
                    eyP.createRun().apply {
                        setText(eyebrow.text().uppercase())
                        fontSize = 7; isBold = true
                        setColor(theme.textSecondary)
                        fontFamily = "맑은 고딕"
                        characterSpacing = 20
                    }
                }

                val stat = rowKpis[i].selectFirst(".a-stat")?.text() ?: ""
                centeredCellParagraph().createRun().apply {
                    setText(stat)
                    isBold = true
                    // Long values get a smaller font. For example, "1,234,567" has 9 characters
                    // and is set at 14 instead of 17.
                    fontSize = if (stat.length > 8) 14 else 17
                    setColor(theme.accent)
                    fontFamily = "맑은 고딕"
                }

                // Falls back to the first p in the card when no unit element is present. With
                // neither, the line is omitted.
                val unitText = rowKpis[i].selectFirst(".a-stat-unit")?.text()
                    ?: rowKpis[i].selectFirst("p")?.text()
                if (unitText != null) {
                    centeredCellParagraph().createRun().apply {
                        setText(unitText)
                        fontSize = 8
                        setColor(theme.textSecondary)
                        fontFamily = "맑은 고딕"
                    }
                }

                rowKpis[i].selectFirst(".a-stat-trend")?.let { trend ->
                    centeredCellParagraph().createRun().apply {
                        setText(trend.text())
                        fontSize = 8; isBold = true
                        setColor(theme.accentAlt)
                        fontFamily = "맑은 고딕"
                    }
                }

                applyCellSpacing(cell, 30)
            }
        }

        addSpacer(doc)
    }

    /**
     * Shared by every call on this object. Every section after the first counted one starts with a
     * page break.
     */
    private var sectionCount = 0

    private fun renderSection(doc: XWPFDocument, el: Element, theme: Theme) {
        if (sectionCount > 0) {
            val pb = doc.createParagraph()
            pb.createRun().addBreak(BreakType.PAGE)
        }
        sectionCount++

        var header = el.selectFirst(".o-section-header")
        if (header == null) {
            // Fallback header is the first header or div whose direct children include both an h2
            // and an a-eyebrow element.
            header = el.select("header, div").firstOrNull {
                it.children().any { c -> c.tagName() == "h2" } &&
                    it.children().any { c -> c.hasClass("a-eyebrow") }
            }
        }
        // Marks the header so renderElement draws only its other children. The eyebrow and h2 are
        // drawn here, and a fallback header div is not caught by the skipHeader check.
        header?.attr("data-docx-header", "1")

        val firstChild = el.children().firstOrNull()
        if (firstChild != null && firstChild.tagName() == "img" && firstChild.hasClass("section-art")) {
            insertImage(doc, firstChild)
            // Marks the image as drawn. The data-docx-done case is matched before the img case, so
            // it is not inserted twice.
            firstChild.attr("data-docx-done", "1")
        }

        val eyebrow = header?.selectFirst(".a-eyebrow")
        // Without a header, only a direct h2 child counts. Nested h2s are left to renderChildren.
        val h2 = header?.selectFirst("h2") ?: el.children().firstOrNull { it.tagName() == "h2" }

        if (eyebrow != null) {
            val eyP = doc.createParagraph()
            // Keep-with-next holds the eyebrow on the same page as the heading below it.
            eyP.spacingBefore = 300; eyP.spacingAfter = 40; eyP.isKeepNext = true
            eyP.createRun().apply {
                setText(eyebrow.text().uppercase())
                fontSize = 9; isBold = true
                setColor(theme.accent)
                fontFamily = "맑은 고딕"
            }
        }

        if (h2 != null) {
            val p = doc.createParagraph()
            // Top spacing is set here only when no eyebrow paragraph already supplied it.
            if (eyebrow == null) p.spacingBefore = 360
            p.spacingAfter = 120; p.isKeepNext = true
            p.createRun().apply {
                setText("\u2501  ")
                setColor(theme.accent)
                fontSize = 14
                fontFamily = "맑은 고딕"
            }
            p.createRun().apply {
                setText(h2.text())
                isBold = true; fontSize = 14
                setColor(theme.accent)
                fontFamily = "맑은 고딕"
            }
        }

        renderChildren(doc, el, theme, skipHeader = true)
    }

    private fun renderChildren(doc: XWPFDocument, el: Element, theme: Theme, skipHeader: Boolean = false) {
        for (child in el.children()) {
            if (skipHeader && (child.hasClass("o-section-header") || child.tagName() == "h2")) continue
            renderElement(doc, child, theme)
        }
    }

    private fun renderElement(doc: XWPFDocument, el: Element, theme: Theme) {
        val classes = el.classNames()
        val tag = el.tagName()

        // Checked before the tag switch so a header's h2 and eyebrow never reach the heading or
        // span cases.
        if (classes.contains("o-section-header") || el.hasAttr("data-docx-header")) {
            el.children().filter { !it.hasClass("a-eyebrow") && it.tagName() != "h2" }
                .forEach { renderElement(doc, it, theme) }
            return
        }

        if (classes.contains("theme-bar")) return

        when {
            tag == "h2" -> renderHeading(doc, el, theme, 14)
            tag == "h3" -> renderHeading(doc, el, theme, 12)
            tag == "h4" -> renderHeading(doc, el, theme, 11)

            // Cards are found at any depth inside the strip. A strip with none produces no output.
            classes.any { it.startsWith("o-kpi-strip") } -> {
                val kpis = el.select(".m-kpi, .m-kpi-card")
                if (kpis.isNotEmpty()) renderKpiCards(doc, kpis, theme)
            }
            classes.contains("m-kpi") || classes.contains("m-kpi-card") ->
                renderKpiCards(doc, listOf(el), theme)

            classes.contains("m-callout") || classes.contains("m-callout-warn") ->
                renderCallout(doc, el, theme)

            classes.any { it.startsWith("o-card-grid") } ->
                renderCards(doc, el, theme)

            classes.contains("m-card") -> renderChartCard(doc, el, theme)

            classes.contains("o-references") -> renderReferences(doc, el, theme)

            classes.contains("o-content-panel") -> {
                renderChildren(doc, el, theme, skipHeader = false)
            }

            classes.contains("o-two-col") -> renderSplitSection(doc, el, theme)

            classes.contains("m-pipeline") -> renderPipeline(doc, el, theme)

            classes.contains("o-timeline") -> renderTimeline(doc, el, theme)

            classes.contains("o-score-panel") -> renderChildren(doc, el, theme, skipHeader = false)

            classes.contains("m-table-wrap") -> {
                val table = el.selectFirst("table")
                if (table != null) renderTable(doc, table, theme)
            }

            classes.contains("o-verdict") -> renderVerdict(doc, el, theme)
            classes.contains("o-verdict-do") || classes.contains("o-verdict-dont") ->
                renderChildren(doc, el, theme, skipHeader = false)

            classes.contains("m-quote-block") || tag == "blockquote" ->
                renderNote(doc, el, theme)

            classes.contains("m-highlight-box") -> renderSection2(doc, el, theme)

            classes.contains("o-checklist") -> renderChildren(doc, el, theme, skipHeader = false)

            tag == "pre" -> renderPre(doc, el, theme)

            tag == "p" -> renderParagraph(doc, el, theme)

            tag == "table" || classes.contains("m-table") -> renderTable(doc, el, theme)

            tag == "ul" || tag == "ol" -> renderList(doc, el, theme)

            // Must stay above the img case, or section art already drawn by renderSection would be
            // drawn again.
            el.hasAttr("data-docx-done") -> {}

            tag == "img" || classes.contains("section-art") -> insertImage(doc, el)

            tag == "canvas" && el.hasAttr("data-chart") -> renderChart(doc, el, theme)

            // Canvases without chart data are skipped
            tag == "canvas" -> {}

            tag == "figure" -> {
                val img = el.selectFirst("img")
                if (img != null) insertImage(doc, img)
                val cap = el.selectFirst("figcaption")
                if (cap != null) {
                    val p = doc.createParagraph()
                    p.alignment = ParagraphAlignment.CENTER
                    p.spacingAfter = 80
                    p.createRun().apply {
                        setText(cap.text())
                        fontSize = 9
                        isItalic = true
                        setColor(theme.textSecondary)
                        fontFamily = "맑은 고딕"
                    }
                }
            }

            // A container becomes one paragraph when it has no element children, or only inline
            // children plus non-blank direct text. For example, <div>Total <b>5</b></div> gives a
            // paragraph, while <div><p>…</p></div> is walked child by child.
            tag == "div" || tag == "section" || tag == "article" || tag == "main" -> {
                val hasElementChildren = el.children().isNotEmpty()
                val allChildrenAreInline = el.children().all { it.tagName() in inlineTags }
                val hasDirectTextNodes = allChildrenAreInline && el.textNodes().any { it.text().isNotBlank() }
                if ((!hasElementChildren || hasDirectTextNodes) && el.text().isNotBlank()) {
                    renderParagraph(doc, el, theme)
                } else {
                    renderChildren(doc, el, theme, skipHeader = false)
                }
            }

            tag == "span" && classes.contains("a-eyebrow") -> {
                val p = doc.createParagraph()
                p.spacingAfter = 40
                p.createRun().apply {
                    setText(el.text().uppercase())
                    fontSize = 9; isBold = true
                    setColor(theme.accent)
                    fontFamily = "맑은 고딕"
                }
            }

            else -> {
                val text = el.text().trim()
                // Text of one or two characters, such as a lone bullet or "--", is dropped.
                if (text.isNotEmpty() && text.length > 2) {
                    renderParagraph(doc, el, theme)
                }
            }
        }
    }

}
