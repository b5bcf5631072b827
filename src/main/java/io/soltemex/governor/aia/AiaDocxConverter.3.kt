package io.soltemex.governor.aia

import kotlin.jvm.internal.Ref
import org.apache.poi.xwpf.usermodel.ParagraphAlignment
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.jsoup.nodes.Element

object AiaDocxConverter {

    /** Inline-only HTML tags — elements with only these children are treated as single paragraphs */
    private val INLINE_TAGS = setOf("span", "strong", "b", "em", "i", "em", "a", "code", "br", "u", "s", "del", "sub", "sup", "mark")

    /**
     * Branches are tested in order and the first match wins. Class checks run before tag checks,
     * the section header runs before h2, and the strip runs before standalone m-kpi. A p, table or
     * list marked data-docx-done still renders, because its branch comes before the skip.
     */
    private fun renderElement(xwpf: XWPFDocument, el: Element, palette: ThemePalette) {
        val classes = el.classNames()
        val tag = el.tagName()

        when {
            // ── Section headers: render top-level children without their eyebrow + h2 ──
            classes.contains("o-section-header") || el.hasAttr("data-docx-header") -> {
                // Section header may have eyebrow + h2 as children
                // Render the children but skip eyebrow and h2
                val children = el.children().toList()
                // Only direct children are filtered, so an h2 nested deeper inside the header
                // still renders.
                children.filter { c ->
                    !c.hasClass("a-eyebrow") && c.tagName() != "h2"
                }.forEach { c -> renderElement(xwpf, c, palette) }
                return
            }

            // ── Top theme bar: skip ──
            classes.contains("theme-bar") -> return

            // ── Direct heading elements (h2/h3/h4) ──
            tag == "h2" -> renderSubheading(xwpf, el, palette, 14)
            tag == "h3" -> renderSubheading(xwpf, el, palette, 12)
            tag == "h4" -> renderSubheading(xwpf, el, palette, 11)

            // ── KPI strip (contains multiple m-kpi items) ──
            classes.any { it.startsWith("o-kpi-strip") } -> {
                val kpis = el.select(".m-kpi, .m-kpi-card")
                if (kpis.isNotEmpty()) renderKpiRow(xwpf, kpis, palette)
            }

            // ── Standalone m-kpi (when not inside a strip) ──
            classes.contains("m-kpi") || classes.contains("m-kpi-card") -> {
                renderKpiRow(xwpf, listOf(el), palette)
            }

            // ── Callout boxes ──
            classes.contains("m-callout") || classes.contains("m-callout-warn") -> {
                renderCallout(xwpf, el, palette)
            }

            // ── Card grid ──
            classes.any { it.startsWith("o-card-grid") } -> {
                renderCardGrid(xwpf, el, palette)
            }

            // ── Single card ──
            classes.contains("m-card") -> {
                renderCard(xwpf, el, palette)
            }

            // ── References section ──
            classes.contains("o-references") -> {
                renderReferences(xwpf, el, palette)
            }

            // ── O-content-panel ──
            classes.contains("o-content-panel") -> {
                renderChildren(xwpf, el, palette)
            }

            // ── Two-column layout ──
            classes.contains("o-two-col") -> {
                renderTwoCol(xwpf, el, palette)
            }

            // ── Pipeline ──
            classes.contains("m-pipeline") -> {
                renderPipeline(xwpf, el, palette)
            }

            // ── Timeline ──
            classes.contains("o-timeline") -> {
                renderTimeline(xwpf, el, palette)
            }

            // ── Score panel ──
            classes.contains("o-score-panel") -> {
                renderChildren(xwpf, el, palette)
            }

            // ── Table wrapper ──
            classes.contains("m-table-wrap") -> {
                // Only the first table inside the wrapper is rendered.
                val table = el.selectFirst("table")
                if (table != null) renderTable(xwpf, table, palette)
            }

            // ── Verdict ──
            classes.contains("o-verdict") -> {
                renderVerdict(xwpf, el, palette)
            }

            // ── Verdict DO/DON'T ──
            classes.contains("o-verdict-do") || classes.contains("o-verdict-dont") -> {
                // Render only the child elements
                renderChildren(xwpf, el, palette)
            }

            // ── Quote block ──
            classes.contains("m-quote-block") || tag == "blockquote" -> {
                renderQuote(xwpf, el, palette)
            }

            // ── Highlight box ──
            classes.contains("m-highlight-box") -> {
                renderHighlightBox(xwpf, el, palette)
            }

            // ── Checklist box ──
            classes.contains("o-checklist") -> {
                renderChildren(xwpf, el, palette)
            }

            // ── Pre (code block) ──
            tag == "pre" -> {
                renderCodeBlock(xwpf, el, palette)
            }

            // ── Paragraphs ──
            tag == "p" -> {
                renderParagraph(xwpf, el, palette)
            }

            // ── Tables ──
            tag == "table" || classes.contains("m-table") -> {
                renderTable(xwpf, el, palette)
            }

            // ── Lists ──
            tag == "ul" || tag == "ol" -> {
                renderList(xwpf, el, palette)
            }

            // ── Skip marked content ──
            el.hasAttr("data-docx-done") -> { /* Skip */ }

            // ── Image ──
            tag == "img" || classes.contains("section-art") -> {
                renderImage(xwpf, el)
            }

            // ── Canvas (charts → data table) ──
            tag == "canvas" && el.hasAttr("data-chart") -> {
                renderChartAsTable(xwpf, el, palette)
            }
            // This branch must follow the data-chart branch, so that only canvases without chart
            // data end up here.
            tag == "canvas" -> { /* Skip canvas without chart data */ }

            // ── Figure (image + caption) ──
            tag == "figure" -> {
                // Only the first img and the first figcaption of the figure are used. Any others
                // are ignored.
                val img = el.selectFirst("img")
                if (img != null) renderImage(xwpf, img)
                val caption = el.selectFirst("figcaption")
                if (caption != null) {
                    val p = xwpf.createParagraph()
                    p.alignment = ParagraphAlignment.CENTER
                    // POI spacing is in twentieths of a point, so 80 is 4pt after the caption.
                    p.spacingAfter = 80
                    val run = p.createRun()
                    run.setText(caption.text()); run.fontSize = 9; run.isItalic = true
                    run.color = palette.textSecondary
                    run.fontFamily = "맑은 고딕"
                }
            }

            // ── Generic containers (div, section, article, main) ──
            tag == "div" || tag == "section" || tag == "article" || tag == "main" -> {
                // If all children are inline elements, render as one paragraph (keep inline formatting)
                val inlineOnly = el.children().all { it.tagName() in INLINE_TAGS }
                        && el.textNodes().any { it.text().isNotBlank() }
                // A container becomes one paragraph when it has no child elements, or when its
                // children are all inline and it has at least one non-blank direct text node. A
                // div holding only a strong and no loose text is recursed into instead.
                if (el.children().isEmpty() || inlineOnly) {
                    // Leaf or inline-only: render as a single paragraph with inline formatting
                    if (el.text().isNotBlank()) {
                        renderParagraph(xwpf, el, palette)
                        return
                    }
                }
                renderChildren(xwpf, el, palette)
            }

            // ── Eyebrow span ──
            tag == "span" && classes.contains("a-eyebrow") -> {
                // Render as an uppercase label
                val p = xwpf.createParagraph()
                p.spacingAfter = 40
                val run = p.createRun()
                run.setText(el.text().uppercase()); run.fontSize = 9
                run.isBold = true; run.color = palette.accent
                run.fontFamily = "맑은 고딕"
            }

            else -> {
                // Fallback: render text content as paragraph
                val text = el.text().trim()
                // Trimmed text of two characters or fewer is dropped, so stray markers like a lone
                // bullet or arrow produce no paragraph.
                if (text.isNotEmpty() && text.length > 2) {
                    renderParagraph(xwpf, el, palette)
                }
            }
        }
    }

    // ─── Callout boxes ──────────────────────────────────────────────
    private fun renderCallout(xwpf: XWPFDocument, el: Element, palette: ThemePalette) {
        // Danger counts as a warning too, but its colour is checked first, so it overrides the
        // warn colour.
        val isWarn = el.hasClass("m-callout-warn") || el.hasClass("m-callout-danger")
        val accentColor = when {
            el.hasClass("m-callout-danger") -> "B03A2E"
            isWarn -> "C27A1A"
            else -> palette.accentAlt
        }

        // The callout is drawn as a one-cell table so it can carry a background fill and a
        // coloured border.
        val table = xwpf.createTable(1, 1)
        removeTableBorders(table)
        // 9026 twips is about 6.27 inches, the single column's width.
        tableColumns(table, listOf(9026))
        val cell = table.getRow(0).getCell(0)
        cell.text = ""
        cell.setColor(palette.surfaceBg)
        cellBorders(cell, null, Bd(24, accentColor), null, null)
        cellMargins(cell, 160, 280, 160, 280)

        // Track whether we're still on the cell's first paragraph
        var first = Ref.BooleanRef()
        first.element = true

        // Eyebrow label (bold + letter spacing)
        val eyebrow = el.selectFirst(".a-eyebrow")
        if (eyebrow != null) {
            val run = calloutParagraph(first, cell).createRun()
            run.setText(eyebrow.text().uppercase()); run.fontSize = 8
            run.isBold = true; run.color = accentColor
            run.fontFamily = "맑은 고딕"; run.characterSpacing = 20
        }

        // Body paragraphs (skip eyebrow)
        val ps = el.select("p").toList().filter { !it.hasClass("a-eyebrow") }
        if (ps.isEmpty()) {
            // Direct text content (no child paragraphs)
            val text = el.ownText()
            if (text.isNotBlank()) {
                val run = calloutParagraph(first, cell).createRun()
                run.setText(text); run.fontSize = 10
                run.color = palette.textColor; run.fontFamily = "맑은 고딕"
            }
        }
        for (p in ps) {
            val pp = calloutParagraph(first, cell)
            renderInlineContent(pp, p, palette, false, false)
            // Force 10pt for all runs except superscript ones; default the color
            pp.runs.forEach { r ->
                if (r.verticalAlignment?.toString() != "superscript") {
                    r.fontSize = 10
                    r.color = r.color ?: palette.textColor
                }
            }
        }

        // Lists
        el.select("ul, ol").forEach { list ->
            list.select("li").forEachIndexed { idx, li ->
                val run = calloutParagraph(first, cell).createRun()
                // Numbering restarts at 1 for each list.
                run.setText((if (list.tagName() == "ol") "${idx+1}. " else "\u2022 ") + li.text())
                run.fontSize = 10; run.setColor(palette.textColor); run.fontFamily = "맑은 고딕"
            }
        }

        // Spacing is tightened only after all paragraphs exist, so it covers every paragraph in
        // the cell.
        tightParas(cell, 60)
        // The spacer keeps the next block from touching the callout table.
        addSpacer(xwpf)
    }

}
