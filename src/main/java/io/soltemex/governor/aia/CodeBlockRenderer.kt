/*
 * Converts an HTML report into a Word (.docx) document with Apache POI. convert parses the HTML
 * with jsoup, sets up an A4 page with a page-number footer, then walks the hero block, the loose
 * container children, each section and the trailing elements. Every element passes through
 * renderElement, which hands it to a renderer that writes paragraphs or tables. Charts use images
 * captured by ChartExtractor and fall back to tables built from the canvas's data-chart JSON,
 * while code blocks become line-numbered, keyword-coloured listing boxes. Per-conversion state
 * lives in mutable fields (section, chart and pre counters, chart lookups) that convert resets
 * before rendering, so renderers depend on being reached from convert.
 */
package io.soltemex.governor.aia

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.util.IdentityHashMap
import org.apache.poi.xwpf.model.XWPFHeaderFooterPolicy
import org.apache.poi.xwpf.usermodel.BreakType
import org.apache.poi.xwpf.usermodel.ParagraphAlignment
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.apache.poi.xwpf.usermodel.XWPFParagraph
import kotlin.jvm.internal.Ref
import org.apache.poi.xwpf.usermodel.XWPFTableCell
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode
import java.io.ByteArrayInputStream
import java.util.Base64
import javax.imageio.ImageIO
import org.apache.poi.util.Units
import java.net.URLDecoder
import org.apache.poi.xwpf.usermodel.UnderlinePatterns
import org.apache.poi.xwpf.usermodel.XWPFTable
import org.apache.poi.xwpf.usermodel.XWPFTableRow
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblLayoutType
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth


/**
 * Singleton holding the themes, keyword tables and the counters shared during one conversion;
 * convert and hexByteAt are its public functions.
 */
object CodeBlockRenderer {

    /**
     * Six colours as six-digit hex strings without '#', the form POI's run and cell colour setters
     * take; blendColors and renderChart parse them as RGB, so each must be exactly six hex digits.
     */
    data class Theme(
        val accent: String,
        val accentAlt: String,
        val textColor: String,
        val textSecondary: String,
        val headerBg: String,
        val surfaceBg: String
    )

    /**
     * Lookup by theme name; convert falls back to 'paper' for any unknown name, so the 'paper'
     * entry must stay present or the !! lookup throws.
     */
    private val themes = mapOf(
        "paper" to Theme("1B4C40", "876419", "1C1A17", "5A5650", "FFFFFF", "F5F2ED"),
        "midnight" to Theme("1A4EAE", "0F8172", "1A1A1A", "555555", "FFFFFF", "F0F2F5"),
        "slate" to Theme("1F3686", "2B5398", "1A1D24", "505868", "FFFFFF", "F0F2F5"),
        "ink" to Theme("222222", "444444", "0A0A0A", "555555", "FFFFFF", "F5F5F5"),
        "forest" to Theme("185730", "947622", "1A2818", "5A6A52", "FAFCF8", "F2F6EE"),
        "ivory" to Theme("925724", "276358", "2C2418", "7A6E5C", "FEFCF8", "F8F4EE"),
        "frost" to Theme("1D4C9E", "0C7068", "1A2332", "5A6A7A", "FFFFFF", "F2F5FA"),
        "bloom" to Theme("993862", "A76122", "2A1F24", "6B5560", "FFFFFF", "FDF0F4"),
        "sage" to Theme("27633F", "527A2A", "1A2818", "5A6A52", "FAFCF8", "F2F6EE"),
    )

    /**
     * Maps each accent key to the same string.
     */
    private val accentKeys = mapOf(
        "accent" to "accent", "green" to "green", "red" to "red",
        "purple" to "purple", "amber" to "amber", "pink" to "pink"
    )

    /**
     * Captured charts grouped by canvasId, filled in convert from ChartExtractor; left empty when
     * extraction throws, and then every chart falls back to its table form.
     */
    private var chartGroups: Map<String, List<ChartExtractor.ExtractedChart>> = emptyMap()
    /**
     * Position of each canvas[data-chart] element in document order; renderChart uses it to pair a
     * canvas with the capture of the same index.
     */
    private var chartIndexes: Map<Element, Int> = emptyMap()
    /**
     * Counts rendered sections; renderSection breaks the page before every section but the first,
     * and convert breaks before references only once this is above zero.
     */
    private var sectionCount = 0
    /**
     * Chart index for canvases not found in chartIndexes; renderChart increments it on every call.
     */
    private var chartCounter = 0
    /**
     * Used by renderPre as a running count of pre blocks, so the n-th pre (from zero) is paired
     * with the n-th capture in the 'pre' group.
     */
    private var listDepth = 0

    /**
     * Tags counted as inline when renderElement decides whether a div-like container is one
     * paragraph of mixed text or a block of child elements.
     */
    private val inlineTags = setOf(
        "em", "i", "strong", "b", "a", "span", "sup", "sub", "code", "br", "small", "mark", "u"
    )

    // A4 page width minus left and right margins, in twips
    private const val CONTENT_WIDTH_TWIPS = 9026

    /**
     * Words tokenize marks as KEYWORD for C and C++ code; matching is exact and case-sensitive.
     */
    private val cppKeywords = setOf(
        "auto", "break", "case", "char", "const", "continue", "default", "do", "double", "else",
        "enum", "extern", "float", "for", "goto", "if", "inline", "int", "long", "register",
        "return", "short", "signed", "sizeof", "static", "struct", "switch", "typedef", "union", "unsigned",
        "void", "volatile", "while", "bool", "class", "namespace", "new", "delete", "private", "protected",
        "public", "template", "typename", "virtual", "override", "final", "constexpr", "nullptr", "using", "throw",
        "try", "catch", "noexcept", "static_cast", "dynamic_cast", "const_cast", "reinterpret_cast", "operator", "explicit", "friend",
        "mutable", "concept", "requires", "co_await", "co_return", "co_yield", "consteval", "constinit", "import", "export",
        "module"
    )

    /**
     * Case matters: 'True', 'False' and 'None' are listed capitalised, as Python writes them.
     */
    private val pythonKeywords = setOf(
        "and", "as", "assert", "async", "await", "break", "class", "continue", "def", "del",
        "elif", "else", "except", "False", "finally", "for", "from", "global", "if", "import",
        "in", "is", "lambda", "None", "nonlocal", "not", "or", "pass", "raise", "return",
        "True", "try", "while", "with", "yield"
    )

    /**
     * Keyword set for JavaScript and TypeScript code in tokenize.
     */
    private val jsKeywords = setOf(
        "abstract", "arguments", "await", "boolean", "break", "byte", "case", "catch", "char", "class",
        "const", "continue", "debugger", "default", "delete", "do", "double", "else", "enum", "eval",
        "export", "extends", "false", "final", "finally", "float", "for", "function", "goto", "if",
        "implements", "import", "in", "instanceof", "int", "interface", "let", "long", "native", "new",
        "null", "of", "package", "private", "protected", "public", "return", "short", "static", "super",
        "switch", "synchronized", "this", "throw", "throws", "transient", "true", "try", "typeof", "undefined",
        "var", "void", "volatile", "while", "with", "yield"
    )

    /**
     * Keyword set for shell scripts; common builtins such as echo and export are included and
     * coloured like keywords.
     */
    private val shellKeywords = setOf(
        "if", "then", "else", "elif", "fi", "case", "esac", "for", "while", "until",
        "do", "done", "in", "function", "select", "time", "return", "exit", "export", "source",
        "alias", "unalias", "echo", "printf", "read", "local", "declare", "set", "unset", "shift",
        "trap", "eval", "exec"
    )

    /**
     * CMake command names, matched in lower case only.
     */
    private val cmakeKeywords = setOf(
        "cmake_minimum_required", "project", "add_library", "add_executable", "target_link_libraries",
        "target_compile_features", "target_compile_options", "target_include_directories", "set", "if",
        "elseif", "else", "endif", "find_package", "include", "message", "option", "install",
        "add_subdirectory", "configure_file", "foreach", "endforeach", "macro", "endmacro", "function",
        "endfunction", "list", "string", "file", "get_filename_component"
    )

    /**
     * Returns the bytes of a complete .docx. The rendering order is fixed: hero, container
     * children before the first section, every section, the children collected after the first
     * section, then the first footer anywhere in the document. An unknown themeName uses 'paper'.
     */
    fun convert(html: String, themeName: String = "paper"): ByteArray {
        // Jsoup.parse accepts malformed HTML and always builds html, head and body elements, so
        // doc.body() below is present.
        val doc = Jsoup.parse(html)
        val t = themes[themeName] ?: themes["paper"]!!
        val wd = XWPFDocument()
        // Resets the shared counters, since the object is reused across calls and would otherwise
        // keep counts from an earlier conversion.
        sectionCount = 0; chartCounter = 0; listDepth = 0
        // IdentityHashMap keys each canvas by reference, so two canvases with identical markup
        // still get distinct indexes.
        val indexes = IdentityHashMap<Element, Int>()
        // Index is the canvas's position among all canvas[data-chart] elements: three canvases get
        // 0, 1 and 2 in document order.
        for ((i, cv) in doc.select("canvas[data-chart]").withIndex()) indexes[cv] = i
        chartIndexes = indexes
        // Any exception from extraction leaves chartGroups empty, so charts render as tables
        // instead of failing the whole conversion.
        chartGroups = try { ChartExtractor.extractCharts(html, listOf("canvas[data-chart]"), themeName).groupBy { it.canvasId } } catch (e: Exception) { emptyMap() }
        // Adds the body's section properties (A4 size, margins, page-number footer) before any
        // paragraph is written.
        configurePage(wd)

        // Only the first .o-container is walked; without one, the whole body is used.
        val container = doc.selectFirst(".o-container") ?: doc.body()

        // ── Hero (대제목) ──
        container.selectFirst("section.o-hero, .o-hero, header.o-hero")?.let { renderHero(wd, it, t) }

        // ── container 직계 블록 처리 (section 밖 요소) ──
        var seenSection = false
        // Direct children met after the first section; they are held back and rendered after all
        // sections, so trailing blocks such as references come at the end.
        val footerEls = mutableListOf<Element>()
        // Children before the first section render immediately, in document order.
        for (el in container.children()) {
            val cls = el.classNames()
            // The hero was already rendered above.
            if (el.tagName() == "header" || cls.contains("o-hero")) continue
            // Sections and verdict boxes are skipped here because the select below renders them;
            // meeting one switches later children into footerEls.
            if (cls.contains("o-section") || cls.contains("o-verdict-box")) { seenSection = true; continue }
            // theme-bar is decoration, and the footer is rendered last through renderCaption.
            if (cls.contains("theme-bar") || el.tagName() == "footer") continue
            if (seenSection) { footerEls.add(el); continue }
            renderElement(wd, el, t)
        }

        // ── Sections ──
        container.select("section.o-section, .o-section, .o-verdict-box").forEach { s ->
            renderSection(wd, s, t)
        }

        // ── 섹션 이후 처리 (references + footer) ──
        // References: 새 페이지에서 시작
        for (el in footerEls) {
            // A page break comes before the references block only when at least one section was
            // rendered.
            if (el.hasClass("o-references") && sectionCount > 0) {
                wd.createParagraph().createRun().addBreak(BreakType.PAGE)
            }
            renderElement(wd, el, t)
        }

        // Footer
        doc.selectFirst("footer")?.let { renderCaption(wd, it, t) }

        // POI writes the whole package into memory; the document is closed after writing and only
        // the byte array is returned.
        val out = ByteArrayOutputStream()
        wd.write(out); wd.close(); return out.toByteArray()
    }

    /**
     * Sets A4 portrait size (11906 × 16838 twips) with 1440-twip (one inch) margins on every side,
     * and adds a centred footer reading 'page / total'.
     */
    private fun configurePage(wd: XWPFDocument) {
        val sp = wd.document.body.addNewSectPr()
        sp.addNewPgSz().apply { w = BigInteger.valueOf(11906); h = BigInteger.valueOf(16838) }
        sp.addNewPgMar().apply { top = BigInteger.valueOf(1440); bottom = BigInteger.valueOf(1440); left = BigInteger.valueOf(1440); right = BigInteger.valueOf(1440) }
        // The policy ties the default footer to these section properties.
        val fh = XWPFHeaderFooterPolicy(wd, sp)
        val p = fh.createFooter(XWPFHeaderFooterPolicy.DEFAULT).createParagraph()
        p.alignment = ParagraphAlignment.CENTER
        val ctP = p.ctp
        // PAGE and NUMPAGES are Word field codes evaluated by the reader; the '1' text is only the
        // cached result shown until the fields update.
        ctP.addNewFldSimple().apply { setInstr(" PAGE "); addNewR().addNewT().stringValue = "1" }
        // Separator run between the two fields, 9pt grey.
        val r = p.createRun(); r.setText(" / "); r.fontSize = 9; r.color = "999999"; r.fontFamily = "맑은 고딕"
        ctP.addNewFldSimple().apply { setInstr(" NUMPAGES "); addNewR().addNewT().stringValue = "1" }
    }

    /**
     * Renders the hero as centred paragraphs in a fixed order: eyebrow, first h1, subtitle, tags
     * on one line, then any KPI cards, closing with a spacer. Each part is optional and skipped
     * when its selector finds nothing; only the first match of each selector is used.
     */
    private fun renderHero(wd: XWPFDocument, el: Element, t: Theme) {
        // eyebrow
        (el.selectFirst(".a-eyebrow, p.a-eyebrow"))?.let {
            val p = wd.createParagraph(); p.alignment = ParagraphAlignment.CENTER
            // Spacing values here and elsewhere are in twentieths of a point, so 40 is 2pt.
            p.spacingAfter = 40
            val r = p.createRun(); r.setText(it.text())
            r.fontSize = 10; r.color = t.accent; r.fontFamily = "맑은 고딕"; r.isBold = true
        }
        // 대제목
        (el.selectFirst("h1"))?.let {
            val p = wd.createParagraph(); p.alignment = ParagraphAlignment.CENTER
            p.spacingAfter = 80
            val r = p.createRun(); r.setText(it.text())
            r.isBold = true; r.fontSize = 22; r.color = t.accent; r.fontFamily = "맑은 고딕"
        }
        // subtitle
        (el.selectFirst(".a-p-lg, .subtitle, p.subtitle"))?.let {
            val p = wd.createParagraph(); p.alignment = ParagraphAlignment.CENTER
            p.spacingAfter = 120
            val r = p.createRun(); r.setText(it.text())
            r.fontSize = 12; r.color = t.textSecondary; r.fontFamily = "맑은 고딕"
        }
        // tags
        val tags = el.select(".a-tag")
        if (tags.isNotEmpty()) {
            val p = wd.createParagraph(); p.alignment = ParagraphAlignment.CENTER
            p.spacingAfter = 120
            tags.forEachIndexed { i, tag ->
                val r = p.createRun()
                // Runs after the first carry a divider prefix, so tags A, B and C read 'A  |  B  |
                // C' on one line.
                r.setText(if (i > 0) "  |  ${tag.text()}" else tag.text())
                r.fontSize = 10; r.color = t.accent; r.fontFamily = "맑은 고딕"; r.isBold = true
            }
        }
        // KPI cards in hero (before first section)
        el.select(".m-kpi, .m-kpi-card").let { if (it.isNotEmpty()) renderKpiCards(wd, it, t) }
        // Separates the hero from the first block that follows.
        addSpacer(wd)
    }


    /**
     * Token classes produced by tokenize; tokenColor maps each one to a fixed run colour, and
     * renderPre bolds KEYWORD runs.
     */
    private enum class TokenType {
        NORMAL,
        KEYWORD,
        COMMENT,
        STRING,
        NUMBER,
        /**
         * Emitted only for '#' lines when lang is exactly 'cpp'; for other languages such lines
         * return earlier as COMMENT.
         */
        PREPROCESSOR
    }


    /**
     * Lays out KPI cards in tables of up to four cells per row, one table per chunk: seven cards
     * give a row of four, then a row of three. Each cell stacks eyebrow, stat, unit and trend as
     * centred paragraphs. Missing parts are left out, except the stat, which is always written and
     * is empty when absent.
     */
    private fun renderKpiCards(doc: XWPFDocument, kpis: List<Element>, theme: Theme) {
        for (rowKpis in kpis.chunked(4)) {
            val colCount = rowKpis.size

            val row = createCellRow(doc, colCount)

            for (i in rowKpis.indices) {
                val cell = row[i]
                styleCell(cell, theme, null)

                // The first call reuses cell.paragraphs[0] instead of adding one, so content
                // starts on the cell's existing first paragraph rather than below an empty one.
                var isFirst = true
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
                        // Character spacing in twentieths of a point: 20 adds 1pt between letters
                        // of the uppercase eyebrow.
                        characterSpacing = 20
                    }
                }

                val stat = rowKpis[i].selectFirst(".a-stat")?.text() ?: ""
                centeredCellParagraph().createRun().apply {
                    setText(stat)
                    isBold = true
                    // Long values get a smaller size: '1,234,567' (9 characters) is set at 14pt,
                    // '98%' at 17pt.
                    fontSize = if (stat.length > 8) 14 else 17
                    setColor(theme.accent)
                    fontFamily = "맑은 고딕"
                }

                // Unit text comes from .a-stat-unit, else from the card's first p; when neither
                // exists, no unit line is added.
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

                // Sets zero space before and 30 after each paragraph of the cell, and trims the
                // leading space of each paragraph's first text run.
                applyCellSpacing(cell, 30)
            }
        }

        // One spacer after all KPI rows, not after each row.
        addSpacer(doc)
    }


    /**
     * Renders one section: a page break unless it is the first section, an optional leading
     * section-art image, an eyebrow and h2 title kept with the next paragraph, then every other
     * child through renderChildren. The header element is tagged so renderElement later outputs
     * only its children that are not titles.
     */
    private fun renderSection(doc: XWPFDocument, el: Element, theme: Theme) {
        if (sectionCount > 0) {
            val pb = doc.createParagraph()
            pb.createRun().addBreak(BreakType.PAGE)
        }
        // Incremented after the break check, so only the first section skips the break.
        sectionCount++

        var header = el.selectFirst(".o-section-header")
        // Without an .o-section-header, the first header or div descendant that has both a direct
        // h2 child and a direct .a-eyebrow child is taken as the header.
        if (header == null) {
            header = el.select("header, div").firstOrNull {
                it.children().any { c -> c.tagName() == "h2" } &&
                    it.children().any { c -> c.hasClass("a-eyebrow") }
            }
        }
        // The attribute makes renderElement treat this element as a header wherever it is met,
        // skipping the eyebrow and h2 that are drawn here.
        header?.attr("data-docx-header", "1")

        val firstChild = el.children().firstOrNull()
        // Only an img.section-art that is the section's very first child is drawn above the title;
        // marking it done makes renderElement skip it when the children are walked.
        if (firstChild != null && firstChild.tagName() == "img" && firstChild.hasClass("section-art")) {
            insertImage(doc, firstChild)
            firstChild.attr("data-docx-done", "1")
        }

        val eyebrow = header?.selectFirst(".a-eyebrow")
        // Falls back to a direct h2 child when no header was found or the header has no h2.
        val h2 = header?.selectFirst("h2") ?: el.children().firstOrNull { it.tagName() == "h2" }

        if (eyebrow != null) {
            val eyP = doc.createParagraph()
            // keepNext holds the eyebrow on the same page as the title that follows.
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
            // With an eyebrow above, its 300 spacingBefore already opens the block, so the title
            // adds none; a title without an eyebrow gets 360.
            if (eyebrow == null) p.spacingBefore = 360
            p.spacingAfter = 120; p.isKeepNext = true
            p.createRun().apply {
                // Heavy horizontal bar drawn before the title text, in the title's colour and
                // size.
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

        // skipHeader drops direct children that are .o-section-header or h2, since they were drawn
        // above; a header found by the fallback search still reaches renderElement, which renders
        // only its remaining children.
        renderChildren(doc, el, theme, skipHeader = true)
    }


    /**
     * Renders each direct element child in order; text nodes sitting directly under el are not
     * output here.
     */
    private fun renderChildren(doc: XWPFDocument, el: Element, theme: Theme, skipHeader: Boolean = false) {
        for (child in el.children()) {
            if (skipHeader && (child.hasClass("o-section-header") || child.tagName() == "h2")) continue
            renderElement(doc, child, theme)
        }
    }


    /**
     * Central dispatcher that picks one renderer per element from its tag and classes. Branch
     * order matters because the first match wins: a div.m-card goes to renderChartCard before the
     * generic div branch, and an img marked data-docx-done reaches the no-op branch before the img
     * branch.
     */
    private fun renderElement(doc: XWPFDocument, el: Element, theme: Theme) {
        val classes = el.classNames()
        val tag = el.tagName()

        // Header elements contribute only their children other than the eyebrow and h2, which
        // renderSection has already drawn.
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

            // Any class beginning with o-kpi-strip counts; a strip with no KPI cards produces
            // nothing.
            classes.any { it.startsWith("o-kpi-strip") } -> {
                val kpis = el.select(".m-kpi, .m-kpi-card")
                if (kpis.isNotEmpty()) renderKpiCards(doc, kpis, theme)
            }
            // A lone card goes through the same renderer as a one-item list, giving a one-cell
            // row.
            classes.contains("m-kpi") || classes.contains("m-kpi-card") ->
                renderKpiCards(doc, listOf(el), theme)

            classes.contains("m-callout") || classes.contains("m-callout-warn") ->
                renderCallout(doc, el, theme)

            // Any class beginning with o-card-grid marks a card grid.
            classes.any { it.startsWith("o-card-grid") } ->
                renderCards(doc, el, theme)

            classes.contains("m-card") -> renderChartCard(doc, el, theme)

            classes.contains("o-references") -> renderReferences(doc, el, theme)

            // Content panels add no box of their own; only their children are rendered.
            classes.contains("o-content-panel") -> {
                renderChildren(doc, el, theme, skipHeader = false)
            }

            classes.contains("o-two-col") -> renderSplitSection(doc, el, theme)

            classes.contains("m-pipeline") -> renderPipeline(doc, el, theme)

            classes.contains("o-timeline") -> renderTimeline(doc, el, theme)

            classes.contains("o-score-panel") -> renderChildren(doc, el, theme, skipHeader = false)

            // Only the first table inside the wrapper is rendered.
            classes.contains("m-table-wrap") -> {
                val table = el.selectFirst("table")
                if (table != null) renderTable(doc, table, theme)
            }

            // Verdict blocks render their do and dont parts in that order.
            classes.contains("o-verdict") -> renderVerdict(doc, el, theme)
            classes.contains("o-verdict-do") || classes.contains("o-verdict-dont") ->
                renderChildren(doc, el, theme, skipHeader = false)

            classes.contains("m-quote-block") || tag == "blockquote" ->
                renderNote(doc, el, theme)

            // Highlight boxes keep only their first h3 and their p descendants.
            classes.contains("m-highlight-box") -> renderSection2(doc, el, theme)

            classes.contains("o-checklist") -> renderChildren(doc, el, theme, skipHeader = false)

            tag == "pre" -> renderPre(doc, el, theme)

            tag == "p" -> renderParagraph(doc, el, theme)

            tag == "table" || classes.contains("m-table") -> renderTable(doc, el, theme)

            tag == "ul" || tag == "ol" -> renderList(doc, el, theme)

            // Elements already drawn elsewhere, such as a section-art image placed by
            // renderSection.
            el.hasAttr("data-docx-done") -> {}

            tag == "img" || classes.contains("section-art") -> insertImage(doc, el)

            tag == "canvas" && el.hasAttr("data-chart") -> renderChart(doc, el, theme)

            // Canvases without chart data are skipped
            tag == "canvas" -> {}

            // A figure draws only its first img and first figcaption; the caption is centred, 9pt
            // italic.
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

            // Containers become one paragraph when they have text and either no element children
            // or only inline children beside non-blank direct text; otherwise their children
            // render one by one. For example, <div>Total <b>5</b></div> is one paragraph, while
            // <div><p>a</p></div> recurses into the p.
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

            // A span eyebrow becomes its own 9pt bold uppercase line in the accent colour.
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
                // Any other element becomes a paragraph only when its trimmed text is longer than
                // two characters; shorter text such as 'OK' is dropped.
                val text = el.text().trim()
                if (text.isNotEmpty() && text.length > 2) {
                    renderParagraph(doc, el, theme)
                }
            }
        }
    }



    // ─── 메타포 두꺼운 좌측 세로 선 박스 ───

    private fun renderCallout(doc: XWPFDocument, callout: Element, palette: Palette) {
        // Callouts become a one-cell table with a thick left stripe: danger and warn callouts use
        // fixed stripe colours, and others use the theme's accentAlt. The eyebrow, the body
        // paragraphs, the callout's own text (only when there is no p) and the top-level list
        // items are added to that cell in this order.
        val isWarn = callout.hasClass("m-callout-warn") || callout.hasClass("m-callout-danger")
        val stripeColor = when {
            callout.hasClass("m-callout-danger") -> "B03A2E"   // 위험 빨강
            isWarn                               -> "C27A1A"   // 경고 오렌지
            else                                  -> palette.accentAlt
        }

        // A 1×1 table spanning the full content width serves as the box.
        val table = doc.createTable(1, 1)
        applyNoBorders(table)
        applyColumnWidths(table, listOf(CONTENT_WIDTH_TWIPS))

        val cell = table.getRow(0).getCell(0)
        cell.setText("")
        cell.color = palette.surfaceBg   // 본문 배경과 동일한 미묘한 톤
        // Border sizes are in eighths of a point, so 24 is a 3pt stripe; only the left edge is
        // drawn.
        applyCellBorders(cell,
            left   = BorderSpec(24, stripeColor),  // 좌측 굵은 stripe
            top    = null, right = null, bottom = null)
        // Inner padding in twips: 160 above and below, 280 at the sides.
        applyCellMargins(cell, top = 160, right = 280, bottom = 160, left = 280)

        // The first call returns the cell's existing paragraph, and later calls append new ones.
        var firstParagraph = true
        fun cellParagraph(): XWPFParagraph {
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
        // ownText covers only text directly inside the callout, not text within its child
        // elements.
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
        // Every p descendant is included, at any depth inside the callout.
        for (p in bodyParas) {
            val para = cellParagraph()
            appendRuns(para, p, palette, bold = false, italic = false)
            for (r in para.runs) {
                // Superscript citation runs keep the 8pt size and accent colour set by appendRuns;
                // every other run becomes 10pt and gets the text colour only when it has none.
                val isSup = r.getVerticalAlignment()?.toString() == "superscript"
                if (!isSup) {
                    r.fontSize = 10
                    r.color = r.color ?: palette.textColor
                }
            }
        }

        // ul/ol — 항목마다 마커와 텍스트를 한 run으로
        for (listEl in callout.select("ul, ol").filter { l -> l.parents().takeWhile { it !== callout }.none { it.tagName() == "ul" || it.tagName() == "ol" } }) {
            for ((i, li) in listEl.children().filter { it.tagName() == "li" }.withIndex()) {
                val para = cellParagraph()
                val run = para.createRun()
                // Numbering restarts at 1 for each list.
                val marker = if (listEl.tagName() == "ol") "${i + 1}. " else "• "
                run.setText(marker + li.text())
                run.fontSize = 10; run.color = palette.textColor
                run.fontFamily = "맑은 고딕"
            }
        }

        // Sets 60 after each paragraph in the box and trims leading spaces.
        applyCellSpacing(cell, 60)
        addSpacer(doc)
    }



    // ─── 콘셉트 카드 ───

    private fun renderCards(doc: XWPFDocument, grid: Element, palette: Palette) {
        // Only cards not nested inside another .m-card of the grid are laid out, so a card within
        // a card is drawn as part of its outer card. With no cards at all, the grid's children
        // render normally.
        val cards = grid.select(".m-card").filter { card ->
            card.parents().none { it != grid && it.hasClass("m-card") && it.parents().contains(grid) }
        }
        if (cards.isEmpty()) {
            renderChildren(doc, grid, palette); return
        }

        // Column count comes from a class such as o-card-grid-2 (one digit only), else up to
        // three. Five cards with no such class give rows of 3 and 2; o-card-grid-9 is clamped to
        // 4.
        val colMatch = grid.classNames().firstNotNullOfOrNull { cls ->
            Regex("o-card-grid-(\\d)").find(cls)?.groupValues?.get(1)?.toIntOrNull()
        }
        val cols = (colMatch ?: minOf(cards.size, 3)).coerceIn(1, 4)

        for (rowCards in cards.chunked(cols)) {
            // Each row of cards becomes its own table, sized to the cards in that row.
            val cells = createCellRow(doc, rowCards.size)
            rowCards.forEachIndexed { idx, card ->
                val hasVariant = card.classNames().any { it.startsWith("m-card-") }
                styleCell(cells[idx], palette, if (hasVariant) cardColor(card, palette) else null)
                fillCell(cells[idx], card, palette)
            }
            // 행 사이 spacer
            with(doc.createParagraph()) {
                // A near-empty paragraph with a 4pt run keeps consecutive row tables apart.
                setSpacingAfter(0)
                createRun().setFontSize(4)
            }
            // Charts inside the row's cards are rendered after the row, below its table, in card
            // order.
            for (card in rowCards) for (canvas in card.select("canvas[data-chart]")) renderChart(doc, canvas, palette)
        }
        addSpacer(doc)
    }


    /**
     * A standalone .m-card: one full-row cell styled like a grid card, followed by its charts
     * below the cell.
     */
    private fun renderChartCard(doc: XWPFDocument, section: Element, palette: Palette) {
        // Same cell styling path as renderCards, with the variant colour chosen the same way.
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
        // Ref.BooleanRef is a mutable flag passed by reference, so the callee can record that the
        // cell's first paragraph has been used.
        val accentColor = cardColor(card, palette)
        val isFirst = Ref.BooleanRef()
        isFirst.element = true
        appendCardContent(isFirst, cell, accentColor, palette, card)
        // Sets 40 after each paragraph in the card and trims leading spaces.
        applyCellSpacing(cell, 40)
    }



    // ─── 파이프라인 → 가로 표 ───

    private fun renderPipeline(doc: XWPFDocument, pipeline: Element, palette: Palette) {
        // Each .m-pipe-node becomes a pair of cells in a two-row table: its title above, its
        // description below.
        val nodes = pipeline.select(".m-pipe-node")
        if (nodes.isEmpty()) return
        // At most six nodes are drawn; n nodes need 2n − 1 columns, so 3 nodes use 5 columns with
        // nodes at 0, 2 and 4 and arrows at 1 and 3.
        val n = minOf(nodes.size, 6)
        val table = doc.createTable(2, n * 2 - 1)
        // Width given as a percentage of the available width.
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

            // No arrow follows the last node.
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
                // The cell below each arrow gets a 200-twip width.
                gap.ctTc.addNewTcPr().addNewTcW().w = BigInteger.valueOf(200)
            }
        }
        addSpacer(doc)
    }



    // ─── 판단 카드 ───

    private fun renderVerdict(doc: XWPFDocument, verdict: Element, palette: Palette) {
        // Renders the 'do' block's children, then the 'dont' block's; other children of the
        // verdict are not output.
        val pro = verdict.selectFirst(".o-verdict-do")
        val con = verdict.selectFirst(".o-verdict-dont")

        if (pro != null) renderChildren(doc, pro, palette)
        if (con != null) renderChildren(doc, con, palette)
    }



    // ─── Paragraph ───

    private fun renderParagraph(doc: XWPFDocument, element: Element, palette: Palette) {
        // Elements holding only whitespace produce nothing.
        val text = element.text().trim()
        if (text.isEmpty()) return

        // Eyebrow paragraphs become 9pt bold uppercase text in the accent colour, with inline
        // formatting flattened.
        if (element.hasClass("a-eyebrow")) {
            val para = doc.createParagraph()
            para.setSpacingAfter(40)
            val run = para.createRun()
            run.setText(text.uppercase()); run.fontSize = 9; run.isBold = true
            run.color = palette.accent
            run.fontFamily = "맑은 고딕"
            return
        }

        // Stat text is a single bold run; the a-stat-lg class picks 18pt over 15pt.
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
        // Starts with plain formatting; bold and italic are switched on by nested tags inside
        // appendRuns.
        appendRuns(para, element, palette, bold = false, italic = false)
        // Removes leading whitespace carried by the first text node, often from HTML indentation.
        trimLeadingSpace(para)
    }


    /**
     * Recursively turns a node's children into runs on one paragraph, carrying bold and italic
     * down from ancestor tags. Text nodes get 11pt runs, code becomes Consolas in the accent
     * colour, br becomes a line break, sup becomes an 8pt superscript, and span.a-grade becomes a
     * coloured bold grade. Every other element is descended into. Callers later overwrite the size
     * and colour of non-superscript runs as they need.
     */
    private fun appendRuns(para: XWPFParagraph, node: Node, palette: Palette, bold: Boolean, italic: Boolean) {
        for (child in node.childNodes()) {
            when (child) {
                is TextNode -> {
                    // Whitespace-only text nodes add no run, so a lone space between two inline
                    // tags produces no run.
                    if (child.text().isBlank()) continue
                    val run = para.createRun()
                    // child.text() is jsoup's normalised text, so runs of whitespace inside the
                    // node collapse to single spaces.
                    run.setText(child.text()); run.fontSize = 11
                    run.fontFamily = "맑은 고딕"
                    if (bold) run.isBold = true
                    if (italic) run.isItalic = true
                }
                is Element -> {
                    // Flags accumulate: <strong><em>x</em></strong> yields a run that is both bold
                    // and italic.
                    val b = bold || child.tagName() == "strong" || child.tagName() == "b"
                    val i = italic || child.tagName() == "em" || child.tagName() == "i"
                    when (child.tagName()) {
                        "code" -> {
                            val run = para.createRun()
                            run.setText(child.text()); run.fontSize = 10
                            run.fontFamily = "Consolas"
                            run.color = palette.accent
                            if (b) run.isBold = true
                        }
                        "br" -> {
                            para.createRun().addBreak()
                        }
                        "sup" -> {
                            // 인용 ref (①②③) — 작게, 색 (accent), baseline 약간 위
                            val run = para.createRun()
                            run.setText(child.text())
                            // Callers test getVerticalAlignment() for 'superscript' to leave these
                            // runs at 8pt.
                            run.setVerticalAlignment("superscript")
                            run.fontSize = 8
                            run.fontFamily = "맑은 고딕"
                            run.color = palette.accent
                        }
                        "span" -> {
                            // grade-a / grade-b / grade-c — 등급 색
                            val isGrade = child.hasClass("a-grade")
                            // Grade spans get a fixed colour per grade class, or the accent colour
                            // when no grade class matches.
                            if (isGrade) {
                                val run = para.createRun()
                                run.setText(child.text())
                                run.isBold = true; run.fontSize = 11
                                run.fontFamily = "맑은 고딕"
                                run.color = when {
                                    child.hasClass("a-grade-a") -> "185632"
                                    child.hasClass("a-grade-b") -> "1D4C9E"
                                    child.hasClass("a-grade-c") -> "A76122"
                                    else -> palette.accent
                                }
                            } else {
                                // Other spans pass through, their children inheriting the current
                                // bold and italic.
                                appendRuns(para, child, palette, b, i)
                            }
                        }
                        else -> appendRuns(para, child, palette, b, i)
                    }
                }
            }
        }
    }


    /**
     * One bold keep-with-next paragraph in accentAlt; renderElement passes 14, 12 and 11 for h2,
     * h3 and h4, and other callers take the default 12.
     */
    private fun renderHeading(doc: XWPFDocument, element: Element, palette: Palette, fontSize: Int = 12) {
        val para = doc.createParagraph()
        para.setSpacingBefore(200)
        para.setSpacingAfter(80)
        para.setKeepNext(true)
        val run = para.createRun()
        run.setText(element.text()); run.isBold = true
        run.fontSize = fontSize
        run.color = palette.accentAlt
        run.fontFamily = "맑은 고딕"
    }

    // Full usable page width in twips
    private const val limit = 9026


    // HTML 표 → Word 표: 바깥 테두리, 음영 헤더 행(반복), 내용 길이에 따른 열 너비
    private fun renderTable(document: XWPFDocument, element: Element, palette: Palette) {
        // Accepts a table element or a wrapper containing one; a wrapper with no table renders
        // nothing.
        val table = if (element.tagName() == "table") element else element.selectFirst("table") ?: return

        val thead = table.selectFirst("thead")
        // Without a tbody, the table itself is searched for rows.
        val tbody = table.selectFirst("tbody") ?: table

        // Header cells come from thead's th cells, or its td cells when it has no th; headerCells
        // is null when there is no thead, and then no header row is drawn.
        val headerCells = thead?.let { it.select("th").ifEmpty { it.select("td") } }?.toList()
        // Rows whose parent is thead are excluded, so header rows do not reappear in the body when
        // rows are searched from the table itself.
        val bodyRows = tbody.select("tr").filter { it.parent()?.tagName() != "thead" }

        // The column count is the widest of the header and body rows, so shorter rows leave their
        // trailing cells empty.
        val colCount = maxOf(
            headerCells?.size ?: 0,
            bodyRows.maxOfOrNull { it.select("td,th").size } ?: 0,
        )
        if (colCount == 0) return

        val rowCount = (if (headerCells != null) 1 else 0) + bodyRows.size
        if (rowCount == 0) return

        // Each column's weight is its longest text, counting characters above U+2E80 (CJK and
        // similar) as two, clamped to 4..40; an empty column weighs 4.
        val widths = (0 until colCount).map { col ->
            val allTexts = listOfNotNull(headerCells?.getOrNull(col)?.text()) +
                    bodyRows.mapNotNull { it.select("td,th").getOrNull(col)?.text() }
            allTexts.maxOfOrNull { it.sumOf { c -> if (c.code > 0x2E80) 2.0 else 1.0 } }?.coerceIn(4.0, 40.0) ?: 4.0
        }
        val totalW = widths.sum()
        // The floor is one third of an even share: with 2 columns it is 9026 / (2 × 3) = 1504
        // twips.
        val minCol = limit / (colCount * 3)
        // Scales the weights to the page width and lifts narrow columns up to the floor.
        val percents = widths.map { maxOf((it / totalW * limit).toInt(), minCol) }
        // Rescaled so the widths fill the page, with the rounding remainder going to the last
        // column. Weights 10 and 40 give 1805 and 7220 (sum 9025), and the last becomes 7221 so
        // the total is exactly 9026.
        val finalWidths = percents.map { it * limit / percents.sum() }.toMutableList()
        finalWidths[finalWidths.lastIndex] += limit - finalWidths.sum()

        val t = document.createTable(rowCount, colCount)
        applyNoBorders(t)
        applyColumnWidths(t, finalWidths)

        // ── 바깥 테두리 + 가로 안쪽 선 (세로 안쪽 선 없음) ──
        val br = blendAccent(palette)
        // Border sizes are in eighths of a point: 6 is 0.75pt for the outline and 4 is 0.5pt
        // between rows; insideV set to NIL removes vertical lines.
        val tblBorders = t.ctTbl.tblPr.tblBorders
        applyBorder(tblBorders.top, BorderSpec(sz = 6, color = br))
        applyBorder(tblBorders.bottom, BorderSpec(sz = 6, color = br))
        applyBorder(tblBorders.left, BorderSpec(sz = 6, color = br))
        applyBorder(tblBorders.right, BorderSpec(sz = 6, color = br))
        applyBorder(tblBorders.insideH, BorderSpec(sz = 4, color = br))
        applyBorder(tblBorders.insideV, null)

        // ri walks the Word rows; it is 1 after a header row, so body rows start below it.
        var ri = 0

        if (headerCells != null) {
            val headerRow = t.getRow(ri)
            // The header row repeats at the top of each page the table spans, and no row is split
            // across pages.
            headerRow.setRepeatHeader(true)
            preventRowSplit(headerRow)
            for (ci in 0 until colCount) {
                val cell = headerRow.getCell(ci)
                cell.setText("")
                // Header cells are shaded with the faint blend of surface and secondary colours.
                cell.color = blendFaint(palette)
                applyCellMargins(cell, top = 110, left = 200, bottom = 110, right = 200)
                setCellAlignment(cell, XWPFTableCell.XWPFVertAlign.CENTER)
                // Header columns beyond the HTML header's cell count stay empty but keep the
                // shading.
                headerCells.getOrNull(ci)?.let { th ->
                    val para = cell.paragraphs.first()
                    val run = para.createRun()
                    run.setText(th.text()); run.isBold = true
                    run.fontSize = 8; run.color = palette.textSecondary
                    run.fontFamily = "맑은 고딕"; run.characterSpacing = 10
                }
                // Zero space before and after, 1.2 line spacing, leading spaces trimmed.
                applyCellSpacing(cell)
            }
            ri++
        }

        // ── Body: 데이터 행 ──
        for (row in bodyRows) {
            val bCells = row.select("td,th")
            val dataRow = t.getRow(ri)
            preventRowSplit(dataRow)

            for (ci in 0 until colCount) {
                val cell = dataRow.getCell(ci)
                cell.setText("")
                applyCellMargins(cell, top = 120, left = 200, bottom = 120, right = 200)
                setCellAlignment(cell, XWPFTableCell.XWPFVertAlign.TOP)

                bCells.getOrNull(ci)?.let { dc ->
                    val para = cell.paragraphs.first()
                    // Body cells keep inline formatting such as bold, code and citation
                    // superscripts.
                    appendRuns(para, dc, palette, bold = false, italic = false) // 인라인 서식 보존
                    para.runs.forEach { r ->
                        if (r.verticalAlignment?.toString() != "superscript") {
                            r.fontSize = 9
                            r.color = r.color ?: if (ci == 0) palette.textColor else palette.textSecondary
                        }
                    }
                }
                applyCellSpacing(cell)
            }
            ri++
        }

        // 짧은 표(30행 이하)는 한 페이지에 모이도록 keepNext 설정
        if (rowCount <= 30) {
            t.rows.dropLast(1)
                .flatMap { it.tableCells }
                .flatMap { it.paragraphs }
                .forEach { it.setKeepNext(true) }
        }
        addSpacer(document)
    }


    // 단일 셀 박스: 왼쪽에 굵은 accent 선, 기울임 본문
    private fun renderNote(document: XWPFDocument, element: Element, palette: Palette) {
        // Blockquotes and quote blocks become one italic paragraph of the element's flattened
        // text, so inline formatting and paragraph breaks inside are not kept.
        val text = element.text().trim()
        if (text.isEmpty()) return

        val table = document.createTable(1, 1)
        applyNoBorders(table)
        applyColumnWidths(table, listOf(limit))

        val cell = table.getRow(0).getCell(0)
        cell.setText("")
        // The first border argument is top (null) and the second is left, so only a 3pt accent bar
        // on the left is drawn.
        applyCellBorders(cell, null, BorderSpec(sz = 24, color = palette.accent), null, null)
        applyCellMargins(cell, top = 120, left = 280, bottom = 120, right = 200)

        val para = cell.paragraphs.first()
        val run = para.createRun()
        run.setText(text)
        run.isItalic = true
        run.fontSize = 11; run.color = palette.textSecondary; run.fontFamily = "맑은 고딕"

        applyCellSpacing(cell)
        addSpacer(document)
    }


    /**
     * Renders the box's first h3 as a 12pt heading, then each p descendant; other content in the
     * box is not output.
     */
    private fun renderSection2(document: XWPFDocument, element: Element, palette: Palette) {
        element.selectFirst("h3")?.let { renderHeading(document, it, palette) }
        element.select("p").forEach { renderParagraph(document, it, palette) }
    }


    /**
     * Each direct li becomes one paragraph indented 720 twips (half an inch) with a bullet or a
     * 1-based number; li.text() flattens any nested list and inline formatting into that line.
     */
    private fun renderList(document: XWPFDocument, element: Element, palette: Palette) {
        val isOl = element.tagName() == "ol"
        element.children().filter { it.tagName() == "li" }.forEachIndexed { idx, li ->
            val para = document.createParagraph()
            para.indentationLeft = 720; para.spacingAfter = 40
            val run = para.createRun()
            run.setText((if (isOl) "${idx + 1}. " else "• ") + li.text())
            run.fontSize = 11; run.fontFamily = "맑은 고딕"
        }
    }


    // base64 data URI 이미지 삽입: 가운데 정렬, 최대 너비 560px
    private fun insertImage(document: XWPFDocument, imgElement: Element) {
        // Only base64 data URIs are embedded; any other src is skipped.
        val src = imgElement.attr("src")
        if (!src.startsWith("data:image/")) return

        try {
            val semi = src.indexOf(";base64,")
            if (semi < 0) return
            // 11 is the length of 'data:image/', so 'data:image/jpeg;base64,...' gives mimeType
            // 'jpeg'.
            val mimeType = src.substring(11, semi)
            // Skips the 8 characters of ';base64,'. A malformed payload throws and is caught by
            // the outer handler, and the image is left out.
            val data = Base64.getDecoder().decode(src.substring(semi + 8))

            // Anything other than JPEG or GIF is embedded as PNG.
            val fmt = when {
                mimeType.contains("jpeg") || mimeType.contains("jpg") -> XWPFDocument.PICTURE_TYPE_JPEG
                mimeType.contains("gif") -> XWPFDocument.PICTURE_TYPE_GIF
                else -> XWPFDocument.PICTURE_TYPE_PNG
            }

            // ── 비율 보존: 원비율 사용, 읽기 실패 시 560×315 ──
            val maxW = 560
            // Images wider than 560px are scaled down keeping their aspect ratio: 1200×800 becomes
            // 560×373, and a 300×200 image keeps its size.
            val (w, h) = try {
                val img = ImageIO.read(ByteArrayInputStream(data))
                if (img != null && img.width > 0) {
                    val scaledW = minOf(img.width, maxW)
                    val scaledH = (img.height.toDouble() * scaledW / img.width).toInt()
                    scaledW to scaledH
                } else maxW to 315 // 폴백: 16:9
            } catch (_: Exception) { maxW to 315 }

            val p = document.createParagraph()
            p.alignment = ParagraphAlignment.CENTER
            p.spacingAfter = 120
            val run = p.createRun()
            // A fresh stream over the same bytes is opened because ImageIO consumed the first;
            // pixelToEMU converts at 9525 EMU per pixel.
            ByteArrayInputStream(data).use { stream ->
                run.addPicture(
                    stream, fmt, "image",
                    Units.pixelToEMU(w), Units.pixelToEMU(h),
                )
            }
        } catch (_: Exception) { /* 이미지 삽입 실패 — skip */ }
    }


    /**
     * Renders the references block: an h2 title styled like a section title, then one paragraph
     * per .ref-item with a bold number, title, optional meta line and optional shortened link.
     * With no .ref-item, the block's children render normally, leaving out the h2.
     */
    private fun renderReferences(document: XWPFDocument, element: Element, theme: Theme) {
        // h2 타이틀
        val h2 = element.selectFirst("h2, .a-h2")
        if (h2 != null) {
            val heading = document.createParagraph()
            heading.setSpacingBefore(120)
            heading.setSpacingAfter(200)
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
        // The fallback leaves out only direct children whose tag is h2.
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
            // A hanging indent of 520 twips puts the number at the margin, and the tab after it
            // jumps to the 520 indent, where the title and the following lines align.
            paragraph.indentationLeft = 520
            paragraph.indentationHanging = 520
            paragraph.setSpacingBefore(0)
            paragraph.setSpacingAfter(140)
            paragraph.spacingBetween = 1.15
            // 한 항목의 줄들이 페이지에서 나뉘지 않도록 keepLines 지정
            val pPr = paragraph.ctp.pPr ?: paragraph.ctp.addNewPPr()
            if (pPr.keepLines == null) {
                pPr.addNewKeepLines()
            }

            // Without a .ref-num, the item gets a bullet instead of '[n]'.
            val nr = paragraph.createRun(); nr.setText(if (num.isNotEmpty()) "[$num]" else "•")
            nr.isBold = true; nr.fontSize = 9; nr.color = theme.accent; nr.fontFamily = "맑은 고딕"
            nr.addTab()
            val tr = paragraph.createRun(); tr.setText(title)
            tr.isBold = true; tr.fontSize = 10; tr.color = theme.textColor; tr.fontFamily = "맑은 고딕"

            if (meta != null && meta.text().isNotBlank()) {
                paragraph.createRun().addBreak()
                // Records the run count so only the runs added from meta are restyled below.
                val runCountBefore = paragraph.runs.size
                appendRuns(paragraph, meta, theme, false, false)
                // meta에서 새로 추가된 run만 작게, 색이 없으면 보조색으로
                paragraph.runs.drop(runCountBefore).forEach { run ->
                    run.fontSize = 8
                    // Runs that appendRuns coloured (code, superscript, grades) keep their colour.
                    if (run.color == null) {
                        run.color = theme.textSecondary
                    }
                }
            }

            val href = link?.attr("href")?.trim() ?: ""
            // Only hrefs beginning with 'http' are shown; relative and anchor links are left out.
            if (href.startsWith("http")) {
                paragraph.createRun().addBreak()
                // '+'가 공백으로 바뀌지 않도록 보존한 채 디코드, 실패하면 원문 사용
                val decoded = runCatching { URLDecoder.decode(href.replace("+", "%2B"), "UTF-8") }.getOrDefault(href)
                // 긴 URL은 앞 70자 … 뒤 20자로 줄여 표시
                val display = if (decoded.length > 96) decoded.take(70) + "…" + decoded.takeLast(20) else decoded
                // The link target is the original href, while the visible text is the decoded,
                // shortened form; a URL over 96 characters is shown in 91 (70 + ellipsis + 20).
                val hr = paragraph.createHyperlinkRun(href)
                hr.setText(display)
                hr.fontSize = 8; hr.color = theme.accentAlt
                hr.setUnderline(UnderlinePatterns.NONE)
                hr.fontFamily = "맑은 고딕"
            }
        }
    }


    /**
     * Footer text goes in one centred 9pt paragraph after a spacer, with inline formatting
     * flattened.
     */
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


    /**
     * Adds a PNG capture as a picture in its own paragraph, returning false on any failure so
     * callers can fall back to text or table output. A 1040×600 capture is scaled by 0.5 to
     * 520×300, and narrower captures keep their size.
     */
    private fun addImage(document: XWPFDocument, capture: PdfRenderer.ElementCapture): Boolean {
        return try {
            // 폭이 520px를 넘으면 비율을 유지하며 줄인다
            val maxWidthPx = 520
            val ratio = if (capture.width > maxWidthPx) maxWidthPx.toDouble() / capture.width else 1.0
            val outWidthPx = (capture.width * ratio).toInt()
            val outHeightPx = (capture.height * ratio).toInt()

            val paragraph = document.createParagraph()
            paragraph.setSpacingBefore(80)
            paragraph.setSpacingAfter(120)
            var run = paragraph.createRun()
            // The stream over the capture's bytes is closed after addPicture returns.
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
            false
        }
    }


    /**
     * An empty paragraph with 2pt after it, separating one block from the next.
     */
    private fun addSpacer(document: XWPFDocument) {
        val spacer = document.createParagraph()
        spacer.setSpacingAfter(40)
    }


    // ============================================================
    // Word 테이블 렌더링
    // ============================================================

    private fun blendColors(base: String, overlay: String, alpha: Double): String {
        // Mixes two six-digit hex colours per channel as base × (1 − alpha) + overlay × alpha,
        // truncated. With paper's surface F5F2ED and secondary 5A5650 at 0.30, red is 245 × 0.7 +
        // 90 × 0.3 = 198.5 → 198, giving 'c6c3bd'; output digits are lowercase.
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
     * Border shade for tables and cards: 30% of the secondary text colour over the surface colour.
     */
    private fun blendAccent(theme: Theme): String = blendColors(theme.surfaceBg, theme.textSecondary, 0.30)

    /**
     * Faint fill for header rows and card cells: a 10% mix of the same two colours.
     */
    private fun blendFaint(theme: Theme): String = blendColors(theme.surfaceBg, theme.textSecondary, 0.10)

    /**
     * Mixes 35% of the surface colour into the header background.
     */
    private fun blendBorder(theme: Theme): String = blendColors(theme.headerBg, theme.surfaceBg, 0.35)


    /**
     * null sets NIL, removing that edge; otherwise a single line of the spec's size (in eighths of
     * a point) and colour, with no space from the text.
     */
    private fun applyBorder(border: CTBorder, spec: BorderSpec?) {
        if (spec == null) {
            border.`val` = STBorder.NIL
            return
        }

        border.`val` = STBorder.SINGLE
        border.sz = BigInteger.valueOf(spec.size.toLong())
        border.space = BigInteger.ZERO
        border.color = spec.color
    }


    /**
     * Parameter order is top, left, bottom, right, and positional callers rely on it. All four
     * edges are always written, and a null argument clears that edge.
     */
    private fun applyCellBorders(cell: XWPFTableCell, top: BorderSpec?, left: BorderSpec?, bottom: BorderSpec?, right: BorderSpec?) {
        val tcPr = cell.ctTc.tcPr ?: cell.ctTc.addNewTcPr()
        val borders = tcPr.tcBorders ?: tcPr.addNewTcBorders()

        applyBorder(borders.top ?: borders.addNewTop(), top)
        applyBorder(borders.left ?: borders.addNewLeft(), left)
        applyBorder(borders.bottom ?: borders.addNewBottom(), bottom)
        applyBorder(borders.right ?: borders.addNewRight(), right)
    }


    /**
     * Margins in twips, in the order top, left, bottom, right; the margin elements are created
     * only when missing, so repeated calls overwrite.
     */
    private fun applyCellMargins(cell: XWPFTableCell, top: Int, left: Int, bottom: Int, right: Int) {
        val tcPr = cell.ctTc.tcPr ?: cell.ctTc.addNewTcPr()
        val margins = tcPr.tcMar ?: tcPr.addNewTcMar()
        setTableWidthDxa(margins.top ?: margins.addNewTop(), top)
        setTableWidthDxa(margins.left ?: margins.addNewLeft(), left)
        setTableWidthDxa(margins.bottom ?: margins.addNewBottom(), bottom)
        setTableWidthDxa(margins.right ?: margins.addNewRight(), right)
    }


    /**
     * Vertical alignment of the cell content within the row.
     */
    private fun setCellAlignment(cell: XWPFTableCell, align: XWPFTableCell.XWPFVertAlign) {
        cell.setVerticalAlignment(align)
    }


    /**
     * Fixes column widths so Word does not autofit: fixed layout, table width equal to the sum,
     * the grid rebuilt from the list, and each cell's width set. Cells at positions beyond the
     * list keep their width.
     */
    private fun applyColumnWidths(table: XWPFTable, widths: List<Int>) {
        val tblPr = table.ctTbl.tblPr ?: table.ctTbl.addNewTblPr()
        (tblPr.tblLayout ?: tblPr.addNewTblLayout()).type = STTblLayoutType.FIXED

        val totalWidth = tblPr.tblW ?: tblPr.addNewTblW()
        totalWidth.w = BigInteger.valueOf(widths.sum().toLong())
        totalWidth.type = STTblWidth.DXA

        val grid = table.ctTbl.tblGrid ?: table.ctTbl.addNewTblGrid()
        // Existing grid columns are removed first, so the grid matches the widths list exactly.
        while (grid.sizeOfGridColArray() > 0) {
            grid.removeGridCol(0)
        }
        widths.forEach { width ->
            grid.addNewGridCol().w = BigInteger.valueOf(width.toLong())
        }

        table.rows.forEach { row ->
            row.tableCells.forEachIndexed { index, cell ->
                if (index < widths.size) {
                    val tcPr = cell.ctTc.tcPr ?: cell.ctTc.addNewTcPr()
                    val tcWidth = tcPr.tcW ?: tcPr.addNewTcW()
                    tcWidth.w = BigInteger.valueOf(widths[index].toLong())
                    tcWidth.type = STTblWidth.DXA
                }
            }
        }
    }


    /**
     * Sets every paragraph in a cell to zero space before, spacingAfter after and 1.2 line
     * spacing, then trims leading whitespace. Paragraphs with a positive hanging indent, such as
     * the list lines from renderCellChildren, keep their own spacing.
     */
    private fun applyCellSpacing(cell: XWPFTableCell, spacingAfter: Int = 0) {
        cell.paragraphs.forEach { paragraph ->
            if (paragraph.indentationHanging <= 0) {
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


    /**
     * Trims only the first run that has text: runs ['   Hello', ' world'] become ['Hello', '
     * world']. If that run is all spaces it becomes empty, and the runs after it are left
     * untouched.
     */
    private fun trimLeadingSpace(paragraph: XWPFParagraph) {
        val firstRunWithText = paragraph.runs.firstOrNull { !it.text().isNullOrEmpty() } ?: return
        val text = firstRunWithText.text()
        val trimmed = text.trimStart()
        if (trimmed != text) {
            // The position argument 0 replaces the run's first text element instead of appending.
            firstRunWithText.setText(trimmed, 0)
        }
    }


    /**
     * Marks the row as unsplittable, so Word moves it whole to the next page.
     */
    private fun preventRowSplit(row: XWPFTableRow) {
        row.setCantSplitRow(true)
    }


    // ─── Cards and Columns ───

    private fun createColumnCells(document: XWPFDocument, count: Int): List<XWPFTableCell> {
        // Builds a one-row borderless table of count content columns separated by 280-twip gap
        // columns, and returns just the content cells. For count 3 there are 5 columns, each
        // content column (9026 − 560) / 3 = 2822 wide, giving widths 2822, 280, 2822, 280, 2822,
        // which sum to 9026.
        val gap = 280
        val columnCount = count * 2 - 1
        val table = document.createTable(1, columnCount)
        removeTableBorders(table)
        // 9026 twips of usable page width, shared by the content columns after the gap columns
        val columnWidth = (CONTENT_WIDTH_TWIPS - gap * (count - 1)) / count
        applyColumnWidths(table, List(columnCount) { if (it % 2 == 0) columnWidth else gap })
        preventRowSplit(table.getRow(0))
        val cells = table.getRow(0).tableCells
        cells.forEachIndexed { index, cell ->
            cell.setText("")
            // Gap cells have all four edges cleared.
            if (index % 2 == 1) applyCellBorders(cell, null, null, null, null)
        }
        // odd cells are the gaps between columns
        return cells.filterIndexed { index, _ -> index % 2 == 0 }
    }


    /**
     * Card cell: a faint fill and a thin blended border on every side. When accentColor is given,
     * a 3pt accent line goes on the top edge, since the first border argument of applyCellBorders
     * is top. Margins are 200 top and bottom, 240 left and right.
     */
    private fun styleCardCell(cell: XWPFTableCell, palette: Palette, accentColor: String?) {
        val border = blendAccent(palette)
        cell.color = blendFaint(palette)
        applyCellBorders(
            cell,
            if (accentColor != null) BorderSpec(24, accentColor) else BorderSpec(4, border),
            BorderSpec(4, border),
            BorderSpec(4, border),
            BorderSpec(4, border)
        )
        applyCellMargins(cell, 200, 240, 200, 240)
    }


    /**
     * Sets all six table-level edges to NONE, creating each one when missing.
     */
    private fun removeTableBorders(table: XWPFTable) {
        val pr = table.ctTbl.tblPr ?: table.ctTbl.addNewTblPr()
        val borders = pr.tblBorders ?: pr.addNewTblBorders()
        (borders.top ?: borders.addNewTop()).`val` = STBorder.NONE
        (borders.bottom ?: borders.addNewBottom()).`val` = STBorder.NONE
        (borders.left ?: borders.addNewLeft()).`val` = STBorder.NONE
        (borders.right ?: borders.addNewRight()).`val` = STBorder.NONE
        (borders.insideH ?: borders.addNewInsideH()).`val` = STBorder.NONE
        (borders.insideV ?: borders.addNewInsideV()).`val` = STBorder.NONE
    }


    /**
     * Fixed colours for the named variants; m-card-accent and any other card use the theme accent,
     * and the first matching class in this order wins.
     */
    private fun cardAccentColor(card: Element, palette: Palette): String = when {
        card.hasClass("m-card-green") -> "185632"
        card.hasClass("m-card-red") -> "922222"
        card.hasClass("m-card-purple") -> "42298A"
        card.hasClass("m-card-amber") -> "90620A"
        card.hasClass("m-card-pink") -> "882D62"
        card.hasClass("m-card-accent") -> palette.accent
        else -> palette.accent
    }


    // ─── Format: -pre (Listing Box) ───

    private fun renderPre(document: XWPFDocument, pre: Element, palette: Palette) {
        // idx is this pre block's position; a capture at that position in the 'pre' group whose
        // content is larger than 2000 replaces the listing, and if adding it fails the listing is
        // drawn instead.
        val idx = listDepth++
        val chart = chartGroups["pre"]?.getOrNull(idx)
        if (chart != null && chart.content.size > 2000) {
            if (addImage(document, chart)) return
        }

        val code = pre.selectFirst("code") ?: pre
        // Language comes from data-lang, else from a class attribute starting with 'language-'
        // ('language-python' gives 'python'); with several classes the prefix must come first. The
        // value is used as written, so matching in tokenize is case-sensitive.
        val lang = code.attr("data-lang").ifBlank { null }
            ?: code.className().let { if (it.startsWith("language-")) it.removePrefix("language-") else null }
        // wholeText keeps the original line breaks and spacing, unlike text().
        val text = code.wholeText()

        val lines = text.lines().toMutableList()
        // Blank lines at the start and end are dropped, while inner blank lines stay and are
        // numbered. An all-blank block renders nothing, not even the label.
        while (lines.isNotEmpty() && lines.first().isBlank()) lines.removeFirst()
        while (lines.isNotEmpty() && lines.last().isBlank()) lines.removeLast()
        if (lines.isEmpty()) return

        // The language label is set in uppercase above the box and kept with it on the same page.
        if (lang != null) {
            val labelPara = document.createParagraph()
            labelPara.setSpacingBefore(120)
            labelPara.setSpacingAfter(0)
            labelPara.isKeepNext = true
            val labelRun = labelPara.createRun()
            labelRun.setText(lang.uppercase())
            labelRun.fontSize = 8
            labelRun.isBold = true
            labelRun.color = palette.textSecondary
            labelRun.fontFamily = "Consolas"
        }

        // Two-column box with line numbers on the left and code on the right; each source line
        // gets one paragraph in each cell, so the numbers stay level with their lines.
        val box = document.createTable(1, 2)
        box.setWidth("100%")
        val boxPr = box.ctTbl.tblPr ?: box.ctTbl.addNewTblPr()
        val boxBorders = boxPr.tblBorders ?: boxPr.addNewTblBorders()
        (boxBorders.top ?: boxBorders.addNewTop()).also { it.`val` = STBorder.SINGLE; it.color = "DDDDDD" }
        (boxBorders.bottom ?: boxBorders.addNewBottom()).also { it.`val` = STBorder.SINGLE; it.color = "DDDDDD" }
        (boxBorders.left ?: boxBorders.addNewLeft()).also { it.`val` = STBorder.SINGLE; it.color = "DDDDDD" }
        (boxBorders.right ?: boxBorders.addNewRight()).also { it.`val` = STBorder.SINGLE; it.color = "DDDDDD" }
        (boxBorders.insideV ?: boxBorders.addNewInsideV()).also { it.`val` = STBorder.SINGLE; it.color = "EEEEEE" }
        (boxBorders.insideH ?: boxBorders.addNewInsideH()).also { it.`val` = STBorder.NONE }

        val numCell = box.getRow(0).getCell(0)
        numCell.setText("")
        numCell.color = "F0EDE8"
        val numTcPr = numCell.ctTc.tcPr ?: numCell.ctTc.addNewTcPr()
        // The number column is 550 twips wide; the code column takes the rest of the 100% width.
        numTcPr.addNewTcW().also { it.w = BigInteger.valueOf(550) }
        val numMar = numTcPr.addNewTcMar()
        numMar.addNewTop().also { it.w = BigInteger.valueOf(60) }
        numMar.addNewRight().also { it.w = BigInteger.valueOf(80) }
        numMar.addNewLeft().also { it.w = BigInteger.valueOf(60) }

        val codeCell = box.getRow(0).getCell(1)
        codeCell.setText("")
        codeCell.color = palette.surfaceBg
        val codeTcPr = codeCell.ctTc.tcPr ?: codeCell.ctTc.addNewTcPr()
        val codeMar = codeTcPr.addNewTcMar()
        codeMar.addNewTop().also { it.w = BigInteger.valueOf(60) }
        codeMar.addNewLeft().also { it.w = BigInteger.valueOf(120) }
        codeMar.addNewRight().also { it.w = BigInteger.valueOf(80) }

        for ((i, line) in lines.withIndex()) {
            val lnPara = if (i == 0) numCell.paragraphs.first() else numCell.addParagraph()
            lnPara.alignment = ParagraphAlignment.RIGHT
            lnPara.spacingAfter = 0
            lnPara.spacingBefore = 0
            val lnRun = lnPara.createRun()
            lnRun.setText((i + 1).toString())
            lnRun.fontSize = 8
            lnRun.fontFamily = "Consolas"
            lnRun.color = "AAAAAA"

            val codePara = if (i == 0) codeCell.paragraphs.first() else codeCell.addParagraph()
            codePara.spacingAfter = 0
            codePara.spacingBefore = 0
            // A blank line still gets a 9pt Consolas space run, matching the other code lines.
            if (line.isBlank()) {
                val spacer = codePara.createRun()
                spacer.setText(" ")
                spacer.fontSize = 9
                spacer.fontFamily = "Consolas"
            } else {
                // tokenize sees one line at a time, so nothing carries over between lines.
                val tokens = tokenize(line, lang)
                for (token in tokens) {
                    val run = codePara.createRun()
                    run.setText(token.text)
                    run.fontSize = 9
                    run.fontFamily = "Consolas"
                    run.color = tokenColor(token.type, palette)
                    if (token.type == TokenType.KEYWORD) run.isBold = true
                }
            }
        }

        addSpacer(document)
    }


    /**
     * Alias used by tokenize for C-family languages.
     */
    private val cKeywords: Set<String> = cppKeywords


    /**
     * Alias used by tokenize for JavaScript and TypeScript.
     */
    private val commonKeywords: Set<String> = jsKeywords


    /**
     * Alias used by tokenize for CMake.
     */
    private val cmakeCommands: Set<String> = cmakeKeywords


    /**
     * Splits one line into coloured segments in a single left-to-right scan. Whole-line comments
     * are checked first. After that, '//' ends the line as a comment, quotes start a string,
     * identifiers are checked against the language's keywords, and digit runs become numbers.
     * Everything else collects in buf and is flushed as NORMAL before each other token.
     */
    private fun tokenize(line: String, lang: String?): List<Segment> {
        val tokens = mutableListOf<Segment>()
        // Keywords are chosen by lang; null or unlisted languages use the union of the C++, Python
        // and JavaScript sets.
        val keywords = when (lang) {
            "c", "h", "cpp", "c++", "cxx", "hpp" -> cKeywords
            "python", "py" -> pythonKeywords
            "cmake" -> cmakeCommands
            "javascript", "js", "ts", "typescript", "jsx", "tsx" -> commonKeywords
            "bash", "sh", "shell", "zsh" -> shellKeywords
            else -> cKeywords + pythonKeywords + commonKeywords
        }

        val trimmed = line.trimStart()
        if (trimmed.startsWith("//") || (trimmed.startsWith("#") && lang != "cpp")) {
            tokens.add(Segment(line, TokenType.COMMENT)); return tokens
        }
        if (trimmed.startsWith("/*")) {
            tokens.add(Segment(line, TokenType.COMMENT)); return tokens
        }

        var i = 0
        val buf = StringBuilder()
        while (i < line.length) {
            val ch = line[i]
            // A '//' found outside a string ends the scan; the rest of the line becomes one
            // COMMENT segment.
            if (ch == '/' && i + 1 < line.length && line[i + 1] == '/') {
                if (buf.isNotEmpty()) { tokens.add(Segment(buf.toString(), TokenType.NORMAL)); buf.clear() }
                tokens.add(Segment(line.substring(i), TokenType.COMMENT)); break
            }
            // A backslash skips the next character, and an unterminated string runs to the end of
            // the line; the closing quote, when present, is included in the segment.
            if (ch == '"' || ch == '\'') {
                if (buf.isNotEmpty()) { tokens.add(Segment(buf.toString(), TokenType.NORMAL)); buf.clear() }
                val quote = ch; val start = i; i++
                while (i < line.length && line[i] != quote) { if (line[i] == '\\' && i + 1 < line.length) i++; i++ }
                if (i < line.length) i++
                tokens.add(Segment(line.substring(start, i), TokenType.STRING)); continue
            }
            // Reached for '#' lines only when lang is 'cpp', since other languages returned above;
            // everything from '#' to the end is PREPROCESSOR.
            if (ch == '#' && (lang == "c" || lang == "cpp" || lang == "c++" || lang == "cxx") && trimmed.startsWith("#")) {
                if (buf.isNotEmpty()) { tokens.add(Segment(buf.toString(), TokenType.NORMAL)); buf.clear() }
                tokens.add(Segment(line.substring(i), TokenType.PREPROCESSOR)); break
            }
            // Identifiers start with a letter or underscore and go on through letters, digits or
            // underscores, so 'x2' is one word.
            if (ch.isLetter() || ch == '_') {
                if (buf.isNotEmpty()) { tokens.add(Segment(buf.toString(), TokenType.NORMAL)); buf.clear() }
                val start = i
                while (i < line.length && (line[i].isLetterOrDigit() || line[i] == '_')) i++
                val word = line.substring(start, i)
                if (word in keywords) tokens.add(Segment(word, TokenType.KEYWORD))
                else tokens.add(Segment(word, TokenType.NORMAL))
                continue
            }
            // Number runs accept digits, '.', 'x' and 'f'. In C, 'return 3.5f; // done' gives
            // KEYWORD 'return', NORMAL ' ', NUMBER '3.5f', NORMAL '; ' and COMMENT '// done'.
            if (ch.isDigit() && (i == 0 || !line[i - 1].isLetterOrDigit())) {
                if (buf.isNotEmpty()) { tokens.add(Segment(buf.toString(), TokenType.NORMAL)); buf.clear() }
                val start = i
                while (i < line.length && (line[i].isDigit() || line[i] == '.' || line[i] == 'x' || line[i] == 'f')) i++
                tokens.add(Segment(line.substring(start, i), TokenType.NUMBER)); continue
            }
            // Any other character is buffered as plain text.
            buf.append(ch); i++
        }
        // Flushes trailing plain text, such as a closing ';'.
        if (buf.isNotEmpty()) tokens.add(Segment(buf.toString(), TokenType.NORMAL))
        return tokens
    }


    /**
     * Token colours are the same for every theme; only NORMAL text follows the palette.
     */
    private fun tokenColor(type: TokenType, palette: Palette): String = when (type) {
        TokenType.KEYWORD -> "0033B3"
        TokenType.STRING -> "067D17"
        TokenType.COMMENT -> "8C8C8C"
        TokenType.NUMBER -> "1750EB"
        TokenType.PREPROCESSOR -> "9E5816"
        TokenType.NORMAL -> palette.textPrimary
    }


    /**
     * Same map as themes.
     */
    private val VARIANT_THEMES: Map<String, Theme> = themes


    /**
     * Flattens a two-column layout into a vertical sequence: the first child, then the second.
     * Card-like panels render through renderElement, and a plain left panel renders its children.
     * A plain right panel renders its children when it holds cards, tables, charts or images;
     * otherwise it becomes a one-cell shaded box of eyebrows, headings, lists and text. With fewer
     * than two children, the element's children render normally.
     */
    private fun renderSplitSection(document: XWPFDocument, element: Element, theme: Theme) {
        val children = element.children()
        if (children.size < 2) {
            renderChildren(document, element, theme)
            return
        }

        val leftPanel = children[0]
        val rightPanel = children[1]

        // Left: render normally
        if (isCardElement(leftPanel)) {
            renderElement(document, leftPanel, theme)
        } else {
            renderChildren(document, leftPanel, theme)
        }

        // Right: wrap in 1-cell table
        if (isCardElement(rightPanel)) {
            renderElement(document, rightPanel, theme)
        } else {
            // Check if right panel has nested cards/tables
            val hasNested = rightPanel.select(".m-card, .m-callout, .m-kpi, .m-kpi-card, table, .m-table-wrap, canvas[data-chart], img, figure")
            if (hasNested.isNotEmpty()) {
                // Render children individually
                renderChildren(document, rightPanel, theme)
            } else {
                val text = rightPanel.text().trim()
                if (text.isNotEmpty()) {
                    val table = document.createTable(1, 1)
                    table.setWidth("100%")
                    applyNoBorders(table)

                    val cell = table.getRow(0).getCell(0)
                    // The cell's first paragraph stays empty, since the content below is added
                    // with addParagraph.
                    cell.setText("")
                    cell.setColor(theme.surfaceBg)

                    val tcPr = cell.ctTc.tcPr ?: cell.ctTc.addNewTcPr()
                    val margins = tcPr.addNewTcMar()
                    margins.addNewTop().apply { w = BigInteger.valueOf(120) }
                    margins.addNewBottom().apply { w = BigInteger.valueOf(120) }
                    margins.addNewLeft().apply { w = BigInteger.valueOf(180) }
                    margins.addNewRight().apply { w = BigInteger.valueOf(180) }

                    for (satoriChild in rightPanel.children()) {
                        val childTag = satoriChild.tagName()
                        val childClasses = satoriChild.classNames()

                        // Eyebrows of any tag become 9pt bold uppercase text in the accent colour.
                        if (childClasses.contains("a-eyebrow") || (childTag == "span" && childClasses.contains("a-eyebrow"))) {
                            val para = cell.addParagraph()
                            para.spacingAfter = 40
                            val run = para.createRun()
                            run.setText(satoriChild.text().uppercase())
                            run.fontSize = 9
                            run.isBold = true
                            run.setColor(theme.accent)
                            run.fontFamily = "맑은 고딕"
                        } else if (childTag == "h3" || childTag == "h4") {
                            val para = cell.addParagraph()
                            para.spacingAfter = 60
                            val run = para.createRun()
                            run.setText(satoriChild.text())
                            run.isBold = true
                            run.fontSize = if (childTag == "h3") 12 else 11
                            run.setColor(theme.accentAlt)
                            run.fontFamily = "맑은 고딕"
                        } else if (childTag == "ul" || childTag == "ol") {
                            // Each list restarts its numbering at 1.
                            val ordered = childTag == "ol"
                            // Only direct items are listed; a nested list's text stays in its
                            // parent item's line.
                            satoriChild.children().filter { it.tagName() == "li" }.forEachIndexed { index, liEl ->
                                val para = cell.addParagraph()
                                para.spacingAfter = 40
                                val run = para.createRun()
                                val prefix = if (ordered) "${index + 1}. " else "\u2022 "
                                run.setText("$prefix${liEl.text()}")
                                run.fontSize = 10
                                run.fontFamily = "맑은 고딕"
                            }
                        } else {
                            // Other children, including p and div, become one 10pt paragraph of
                            // their flattened text.
                            val childText = satoriChild.text().trim()
                            if (childText.isNotEmpty()) {
                                val para = cell.addParagraph()
                                para.spacingAfter = 40
                                val run = para.createRun()
                                run.setText(childText)
                                run.fontSize = 10
                                run.fontFamily = "맑은 고딕"
                                run.setColor(theme.textColor)
                            }
                        }
                    }

                    // The spacer is added only when the box was drawn.
                    addSpacer(document)
                }
            }
        }
    }


    // ===== TIMELINE =====

    /**
     * Timeline → numbered cell + attached content as one unit.
     */
    private fun renderTimeline(document: XWPFDocument, element: Element, theme: Theme) {
        // Items match either class name, at any depth below the timeline.
        val items = element.select(".m-timeline-item, .o-tl-item")
        if (items.isEmpty()) {
            renderChildren(document, element, theme)
            return
        }

        for ((index, item) in items.withIndex()) {
            val table = document.createTable(1, 2)
            table.setWidth("100%")
            applyNoBorders(table)

            // Number column
            val numCell = table.getRow(0).getCell(0)
            numCell.setText("")
            numCell.setColor(theme.accent)
            val numWidth = (numCell.ctTc.tcPr ?: numCell.ctTc.addNewTcPr()).addNewTcW()
            numWidth.w = BigInteger.valueOf(600)

            val numPara = numCell.paragraphs.first()
            numPara.alignment = ParagraphAlignment.CENTER
            val numRun = numPara.createRun()
            numRun.setText("${index + 1}")
            numRun.isBold = true
            numRun.fontSize = 12
            numRun.setColor("FFFFFF")
            numRun.fontFamily = "맑은 고딕"

            // Content column
            val contentCell = table.getRow(0).getCell(1)
            contentCell.setText("")
            contentCell.setColor(theme.surfaceBg)
            val contentTcPr = contentCell.ctTc.tcPr ?: contentCell.ctTc.addNewTcPr()
            val contentMargins = contentTcPr.addNewTcMar()
            contentMargins.addNewTop().apply { w = BigInteger.valueOf(80) }
            contentMargins.addNewBottom().apply { w = BigInteger.valueOf(80) }
            contentMargins.addNewLeft().apply { w = BigInteger.valueOf(160) }
            contentMargins.addNewRight().apply { w = BigInteger.valueOf(160) }

            // Without a body wrapper, the whole item is searched.
            val body = item.selectFirst(".m-timeline-body, .o-tl-content") ?: item

            // The heading uses the cell's existing first paragraph; without a heading, that
            // paragraph stays empty above the text.
            val heading = body.selectFirst("h3, h4")
            if (heading != null) {
                val para = contentCell.paragraphs.first()
                para.spacingAfter = 40
                val run = para.createRun()
                run.setText(heading.text())
                run.isBold = true
                run.fontSize = 11
                run.setColor(theme.accent)
                run.fontFamily = "맑은 고딕"
            }

            // Every p descendant, including those inside list items, is added as a flat 10pt
            // paragraph.
            for (p in body.select("p")) {
                val para = contentCell.addParagraph()
                para.spacingAfter = 40
                val run = para.createRun()
                run.setText(p.text())
                run.fontSize = 10
                run.setColor(theme.textSecondary)
                run.fontFamily = "맑은 고딕"
            }

            // Only outermost lists within the body are taken; nested lists show through their
            // parent item's flattened text.
            for (list in body.select("ul, ol").filter { l -> l.parents().takeWhile { it !== body }.none { it.tagName() == "ul" || it.tagName() == "ol" } }) {
                val ordered = list.tagName() == "ol"
                list.children().filter { it.tagName() == "li" }.forEachIndexed { liIdx, li ->
                    val para = contentCell.addParagraph()
                    para.spacingAfter = 20
                    val run = para.createRun()
                    val prefix = if (ordered) "${liIdx + 1}. " else "\u2022 "
                    run.setText("$prefix${li.text()}")
                    run.fontSize = 10
                    run.setColor(theme.textSecondary)
                    run.fontFamily = "맑은 고딕"
                }
            }
        }

        addSpacer(document)
    }


    // ===== CHART =====

    private fun renderChart(document: XWPFDocument, element: Element, theme: Theme) {
        // Canvases registered in convert use their document position; others use the running
        // counter, which is incremented on every call either way.
        val chartIndex = chartIndexes[element] ?: chartCounter

        // Prefer the captured chart image
        chartCounter++
        val canvasGroup = chartGroups["canvas[data-chart]"]
        // Picks the capture whose index equals the canvas's position.
        val matchingChart = canvasGroup?.firstOrNull { it.index == chartIndex }

        // Captures whose png is 2000 or smaller are ignored, and a failed add falls through to the
        // table.
        if (matchingChart != null && matchingChart.png.size > 2000) {
            if (addImage(document, matchingChart)) return
        }

        // Fallback: table
        val dataJson = element.attr("data-chart")
        // A canvas with a blank data-chart attribute renders nothing.
        if (dataJson.isBlank()) return

        try {
            val json = Json.parseToJsonElement(dataJson).jsonObject
            val data = json["data"]?.jsonObject

            val labels = (data?.get("labels") ?: json["labels"])
                ?.jsonArray?.map { it.jsonPrimitive.content }
                ?: emptyList()

            val datasets = (data?.get("datasets") ?: json["datasets"])
                ?.jsonArray ?: return

            // One label column plus one column per dataset, and one header row plus one row per
            // label: labels ['Q1', 'Q2'] with one dataset give a 3-row, 2-column table.
            val cols = 1 + datasets.size
            val rows = 1 + labels.size
            // No table when either list is empty; a missing 'datasets' key has already returned
            // above.
            if (labels.isEmpty() || datasets.isEmpty()) return

            // The type is shown as an uppercase tag such as '[BAR]', or '[CHART]' when absent.
            val chartType = json["type"]?.jsonPrimitive?.contentOrNull ?: "chart"

            // Chart type label
            document.createParagraph().apply {
                spacingBefore = 120
                spacingAfter = 40
                setKeepNext(true)
                createRun().apply {
                    setText("[${chartType.uppercase()}]")
                    fontSize = 9
                    isBold = true
                    setColor(theme.textSecondary)
                    fontFamily = "맑은 고딕"
                }
            }

            // Lighter shade for header
            val headerBg = theme.accent.let {
                // Lightens the accent for the header fill: each channel becomes c × 0.15 + 195.5,
                // truncated, so channels land in 195..233. Paper's 1B4C40 gives C7CECD.
                val r = Integer.parseInt(it.substring(0, 2), 16)
                val g = Integer.parseInt(it.substring(2, 4), 16)
                val b = Integer.parseInt(it.substring(4, 6), 16)
                String.format("%02X%02X%02X",
                    (r * 0.15 + 195.5).toInt(),
                    (g * 0.15 + 195.5).toInt(),
                    (b * 0.15 + 195.5).toInt()
                )
            }

            val table = document.createTable(rows, cols)
            table.setWidth("100%")

            val headerRow = table.getRow(0)

            // The top-left corner cell stays empty but shaded.
            headerRow.getCell(0).apply {
                setText("")
                setColor(headerBg)
            }

            for ((i, ds) in datasets.withIndex()) {
                val dsObj = ds.jsonObject
                // Datasets without a label are named 'Series 1', 'Series 2' and so on, by
                // position.
                val label = dsObj["label"]?.jsonPrimitive?.contentOrNull ?: "Series ${i + 1}"
                headerRow.getCell(1 + i).apply {
                    setText("")
                    setColor(headerBg)
                    val para = paragraphs.first()
                    para.alignment = ParagraphAlignment.CENTER
                    val run = para.createRun()
                    run.setText(label)
                    run.isBold = true
                    run.fontSize = 10
                    run.fontFamily = "맑은 고딕"
                }
            }

            for ((r, label) in labels.withIndex()) {
                val dataRow = table.getRow(1 + r)
                dataRow.getCell(0).apply {
                    setText("")
                    paragraphs.first().createRun().apply {
                        setText(label)
                        fontSize = 10
                        fontFamily = "맑은 고딕"
                    }
                }
                for ((i, ds) in datasets.withIndex()) {
                    val dsObj = ds.jsonObject
                    val values = (dsObj["data"] ?: dsObj["values"])
                        ?.jsonArray
                    val unit = dsObj["unit"]?.jsonPrimitive?.contentOrNull ?: ""
                    // A missing value leaves the cell empty; a value 12 with unit '%' shows as
                    // '12%'.
                    val value = values?.getOrNull(r)
                        ?.jsonPrimitive?.contentOrNull ?: ""
                    val displayValue = if (unit.isNotEmpty()) "$value$unit" else value
                    dataRow.getCell(1 + i).apply {
                        setText("")
                        val para = paragraphs.first()
                        para.alignment = ParagraphAlignment.CENTER
                        val run = para.createRun()
                        run.setText(displayValue)
                        run.fontSize = 10
                        run.fontFamily = "맑은 고딕"
                        run.setColor(theme.textColor)
                    }
                }
            }

            // Spacer only after a table was fully built.
            addSpacer(document)
        } catch (e: Exception) {
            // Parse error — skip
        }
    }


    // ────────────── Themes ──────────────

    data class ThemePalette(
        val accent: String,
        val accentAlt: String,
        val textColor: String,
        val textSecondary: String,
        val headerBg: String,
        val surfaceBg: String,
    )


    // ────────────── Table renderer ──────────────

    private fun XWPFTableCell.centeredCellParagraph(first: Ref.BooleanRef): XWPFParagraph {
        /**
         * The shared flag hands out the cell's existing first paragraph once and new paragraphs
         * after that; the returned paragraph is centred.
         */
        val p = if (first.element) paragraphs.first() else addParagraph()
        p.alignment = ParagraphAlignment.CENTER
        first.element = false
        return p
    }


    /**
     * Same choice as centredCellParagraph, without centring.
     */
    private fun XWPFTableCell.cellParagraph(first: Ref.BooleanRef): XWPFParagraph {
        val p = if (first.element) paragraphs.first() else addParagraph()
        first.element = false
        return p
    }


    /**
     * Same flag-based choice; renderCellChildren uses it so recursion into containers continues in
     * the same cell without an empty first paragraph.
     */
    private fun XWPFTableCell.firstOrNewParagraph(first: Ref.BooleanRef): XWPFParagraph {
        val p = if (first.element) paragraphs.first() else addParagraph()
        first.element = false
        return p
    }


    private fun XWPFTableCell.renderCellChildren(
        first: Ref.BooleanRef,
        textDark: String,
        theme: ThemePalette,
        parent: Element,
    ) {
        // Writes a card's children into this cell, one paragraph per block, styled by class or
        // tag. Containers are descended into with the same first-paragraph flag, so the whole
        // subtree fills one cell in document order; media and tables are not drawn in cells.
        for (child in parent.children()) {
            val cls = child.classNames()
            val tag = child.tagName()

            when {
                "a-eyebrow" in cls -> {
                    // Eyebrow, heading and stat text all use textDark.
                    val p = firstOrNewParagraph(first)
                    p.setSpacingAfter(20)
                    val run = p.createRun()
                    run.setText(child.text().uppercase())
                    run.setFontSize(8)
                    run.setBold(true)
                    run.setColor(textDark)
                    run.setFontFamily("맑은 고딕")
                }

                // h2 to h5 tags and the a-h2 to a-h4 classes all become 11pt bold.
                tag in setOf("h2", "h3", "h4", "h5") || cls.any { it in setOf("a-h2", "a-h3", "a-h4") } -> {
                    val p = firstOrNewParagraph(first)
                    p.setSpacingAfter(40)
                    val run = p.createRun()
                    run.setText(child.text())
                    run.setBold(true)
                    run.setFontSize(11)
                    run.setColor(textDark)
                    run.setFontFamily("맑은 고딕")
                }

                "a-stat" in cls -> {
                    val p = firstOrNewParagraph(first)
                    p.setSpacingAfter(0)
                    val run = p.createRun()
                    run.setText(child.text())
                    run.setBold(true)
                    // a-stat-lg picks 18pt over 15pt, as in renderParagraph.
                    run.setFontSize(if ("a-stat-lg" in cls) 18 else 15)
                    run.setColor(textDark)
                    run.setFontFamily("맑은 고딕")
                }

                "a-stat-unit" in cls || "a-stat-trend" in cls -> {
                    // Unit and trend lines share one 9pt secondary style.
                    val p = firstOrNewParagraph(first)
                    p.setSpacingAfter(60)
                    val run = p.createRun()
                    run.setText(child.text())
                    run.setFontSize(9)
                    run.setColor(theme.textSecondary)
                    run.setFontFamily("맑은 고딕")
                }

                tag == "p" -> {
                    val p = firstOrNewParagraph(first)
                    p.setSpacingAfter(40)
                    // Paragraphs keep inline formatting through appendRuns, while other blocks are
                    // flattened to plain text.
                    appendRuns(p, child, theme, false, false)
                }

                tag == "ul" || tag == "ol" -> {
                    // Only direct items get their own lines; a nested list's text stays in its
                    // parent item's line.
                    for ((i, li) in child.children().filter { it.tagName() == "li" }.withIndex()) {
                        // The 200-twip hanging indent on list lines also exempts them from
                        // applyCellSpacing's reset, so their 30 after and 1.1 line spacing stay.
                        val p = firstOrNewParagraph(first)
                        p.setSpacingAfter(30)
                        p.setIndentationLeft(200)
                        p.setIndentationHanging(200)
                        p.setSpacingBetween(1.1)
                        val bullet = if (tag == "ol") "${i + 1}. " else "\u2022 "
                        val r = p.createRun()
                        r.setText(bullet + li.text())
                        r.setFontSize(10)
                        r.setColor(theme.textSecondary)
                        r.setFontFamily("맑은 고딕")
                    }
                }

                // Skipped inside cells; charts in cards are drawn after the card by the callers.
                tag in setOf("canvas", "svg", "img", "figure", "table") -> { /* not rendered inside cells */ }

                else -> {
                    // Recurse into containers (divs, sections, etc.)
                    if (child.children().isNotEmpty()) {
                        // Containers with element children are walked with the same flag and
                        // colours.
                        renderCellChildren(first, textDark, theme, child)
                    } else {
                        // Leaf elements with text become a 10pt paragraph in the main text colour.
                        val text = child.text()
                        if (text.isNotBlank()) {
                            val p = firstOrNewParagraph(first)
                            p.setSpacingAfter(40)
                            val run = p.createRun()
                            run.setText(child.text())
                            run.setFontSize(10)
                            run.setColor(theme.textColor)
                            run.setFontFamily("맑은 고딕")
                        }
                    }
                }
            }
        }
    }


    // ────────────── Utility ──────────────

    private fun parseHexByte(hex: String, offset: Int): Int {
        // Reads two hex digits at offset: for '1B4C40', offset 2 gives '4C' = 76. Throws on
        // non-hex text or a string shorter than offset + 2.
        return hex.substring(offset, offset + 2).toInt(16)
    }


    /**
     * dxa is twentieths of a point, the same unit as the twips used throughout.
     */
    private fun setTableWidthDxa(tblW: CTTblWidth, dxa: Int) {
        tblW.setW(BigInteger.valueOf(dxa.toLong()))
        tblW.setType(STTblWidth.DXA)
    }


    /**
     * Classes that renderElement sends to a boxed renderer; renderSplitSection renders such panels
     * whole instead of descending into them.
     */
    private fun isCardElement(el: Element): Boolean {
        val cls = el.classNames()
        return cls.any { it in setOf("m-card", "m-callout", "m-callout-warn", "m-kpi", "m-kpi-card", "m-table-wrap", "m-quote-block", "m-highlight-box") }
    }


    /**
     * Public access to parseHexByte.
     */
    fun hexByteAt(hex: String, offset: Int): Int = parseHexByte(hex, offset)


    // ────────────── Nested models ──────────────

    private data class Bd(val sz: Int, val color: String)

    /**
     * Pairs a token's text with its token class.
     */
    private data class CodeToken(val text: String, val type: TokenType)
}
