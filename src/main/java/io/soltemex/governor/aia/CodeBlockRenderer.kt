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

object CodeBlockRenderer {

    /**
     * Colors are six-digit RGB hex without a leading '#', the form POI run colors take.
     */
    data class Theme(
        val accent: String,
        val accentSecondary: String,
        val textPrimary: String,
        val textSecondary: String,
        val cardBg: String,
        val cardBorder: String
    )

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

    private val accentKeys = mapOf(
        "accent" to "accent", "green" to "green", "red" to "red",
        "purple" to "purple", "amber" to "amber", "pink" to "pink"
    )

    private var chartGroups: Map<String, List<ChartExtractor.ExtractedChart>> = emptyMap()
    private var chartIndexes: Map<Element, Int> = emptyMap()
    private var sectionCount = 0
    private var chartCounter = 0
    private var listDepth = 0

    private val inlineTags = setOf(
        "em", "i", "strong", "b", "a", "span", "sup", "sub", "code", "br", "small", "mark", "u"
    )

    // A4 page width minus left and right margins, in twips
    private const val CONTENT_WIDTH_TWIPS = 9026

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

    private val pythonKeywords = setOf(
        "and", "as", "assert", "async", "await", "break", "class", "continue", "def", "del",
        "elif", "else", "except", "False", "finally", "for", "from", "global", "if", "import",
        "in", "is", "lambda", "None", "nonlocal", "not", "or", "pass", "raise", "return",
        "True", "try", "while", "with", "yield"
    )

    private val jsKeywords = setOf(
        "abstract", "arguments", "await", "boolean", "break", "byte", "case", "catch", "char", "class",
        "const", "continue", "debugger", "default", "delete", "do", "double", "else", "enum", "eval",
        "export", "extends", "false", "final", "finally", "float", "for", "function", "goto", "if",
        "implements", "import", "in", "instanceof", "int", "interface", "let", "long", "native", "new",
        "null", "of", "package", "private", "protected", "public", "return", "short", "static", "super",
        "switch", "synchronized", "this", "throw", "throws", "transient", "true", "try", "typeof", "undefined",
        "var", "void", "volatile", "while", "with", "yield"
    )

    private val shellKeywords = setOf(
        "if", "then", "else", "elif", "fi", "case", "esac", "for", "while", "until",
        "do", "done", "in", "function", "select", "time", "return", "exit", "export", "source",
        "alias", "unalias", "echo", "printf", "read", "local", "declare", "set", "unset", "shift",
        "trap", "eval", "exec"
    )

    private val cmakeKeywords = setOf(
        "cmake_minimum_required", "project", "add_library", "add_executable", "target_link_libraries",
        "target_compile_features", "target_compile_options", "target_include_directories", "set", "if",
        "elseif", "else", "endif", "find_package", "include", "message", "option", "install",
        "add_subdirectory", "configure_file", "foreach", "endforeach", "macro", "endmacro", "function",
        "endfunction", "list", "string", "file", "get_filename_component"
    )

    fun convert(html: String, themeName: String = "paper"): ByteArray {
        val doc = Jsoup.parse(html)
        // Unknown theme names fall back to "paper" rather than failing.
        val t = themes[themeName] ?: themes["paper"]!!
        val wd = XWPFDocument()
        // These fields carry per-document state on a shared object; they must be reset here before
        // any rendering reads them.
        sectionCount = 0; chartCounter = 0; listDepth = 0
        // Keyed by element identity, so two canvases with identical markup still get distinct
        // positions in document order (0, 1, 2, ...).
        val indexes = IdentityHashMap<Element, Int>()
        for ((i, cv) in doc.select("canvas[data-chart]").withIndex()) indexes[cv] = i
        chartIndexes = indexes
        // Chart extraction failures are swallowed: with an empty map the document still renders,
        // only without chart data.
        chartGroups = try { ChartExtractor.extractCharts(html, listOf("canvas[data-chart]"), themeName).groupBy { it.canvasId } } catch (e: Exception) { emptyMap() }
        configurePage(wd)

        val container = doc.selectFirst(".o-container") ?: doc.body()

        // ── Hero (대제목) ──
        container.selectFirst("section.o-hero, .o-hero, header.o-hero")?.let { renderHero(wd, it, t) }

        // ── container 직계 블록 처리 (section 밖 요소) ──
        var seenSection = false
        val footerEls = mutableListOf<Element>()
        // Order matters: once the first section or verdict box is seen, every later non-skipped
        // child is deferred until after all sections are rendered.
        for (el in container.children()) {
            val cls = el.classNames()
            // Hero content is rendered once by renderHero, so it is skipped here to avoid printing
            // it twice.
            if (el.tagName() == "header" || cls.contains("o-hero")) continue
            if (cls.contains("o-section") || cls.contains("o-verdict-box")) { seenSection = true; continue }
            // The footer is rendered once as a caption at the very end, so it is skipped in both
            // passes.
            if (cls.contains("theme-bar") || el.tagName() == "footer") continue
            if (seenSection) { footerEls.add(el); continue }
            renderElement(wd, el, t)
        }

        // ── Sections ──
        container.select("section.o-section, .o-section, section.o-verdict-box").forEach { s ->
            renderSection(wd, s, t)
        }

        // ── 섹션 이후 처리 (references + footer) ──
        // References: 새 페이지에서 시작
        for (el in footerEls) {
            // A page break before references is added only when sectionCount is above zero, so a
            // document without sections gets no leading blank page.
            if (el.hasClass("o-references") && sectionCount > 0) {
                wd.createParagraph().createRun().addBreak(BreakType.PAGE)
            }
            renderElement(wd, el, t)
        }

        // Footer
        doc.selectFirst("footer")?.let { renderCaption(wd, it, t) }

        val out = ByteArrayOutputStream()
        // The document is closed after writing; the returned bytes are a complete .docx.
        wd.write(out); wd.close(); return out.toByteArray()
    }

    private fun configurePage(wd: XWPFDocument) {
        val sp = wd.document.body.addNewSectPr()
        // 11906 x 16838 twips is A4 portrait, and 1440 twips is a 1-inch margin, so the usable
        // width is 11906 - 2 * 1440 = 9026, which matches CONTENT_WIDTH_TWIPS.
        sp.addNewPgSz().apply { w = BigInteger.valueOf(11906); h = BigInteger.valueOf(16838) }
        sp.addNewPgMar().apply { top = BigInteger.valueOf(1440); bottom = BigInteger.valueOf(1440); left = BigInteger.valueOf(1440); right = BigInteger.valueOf(1440) }
        val fh = XWPFHeaderFooterPolicy(wd, sp)
        val p = fh.createFooter(XWPFHeaderFooterPolicy.DEFAULT).createParagraph()
        p.alignment = ParagraphAlignment.CENTER
        val ctP = p.ctp
        // PAGE and NUMPAGES are Word fields; the "1" is only the cached text shown until the
        // viewer updates them, giving e.g. "3 / 12".
        ctP.addNewFldSimple().apply { setInstr(" PAGE "); addNewR().addNewT().stringValue = "1" }
        val r = p.createRun(); r.setText(" / "); r.fontSize = 9; r.color = "999999"; r.fontFamily = "맑은 고딕"
        ctP.addNewFldSimple().apply { setInstr(" NUMPAGES "); addNewR().addNewT().stringValue = "1" }
    }

    private fun renderHero(wd: XWPFDocument, el: Element, t: Theme) {
        // eyebrow
        (el.selectFirst(".a-eyebrow, p.a-eyebrow"))?.let {
            val p = wd.createParagraph(); p.alignment = ParagraphAlignment.CENTER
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
                // The first tag has no separator, so three tags read "A  |  B  |  C" in one
                // centered paragraph.
                r.setText(if (i > 0) "  |  ${tag.text()}" else tag.text())
                r.fontSize = 10; r.color = t.accent; r.fontFamily = "맑은 고딕"; r.isBold = true
            }
        }
        // KPI cards in hero (before first section)
        el.select(".m-kpi, .m-kpi-card").let { if (it.isNotEmpty()) renderKpiCards(wd, it, t) }
        addSpacer(wd)
    }

}
