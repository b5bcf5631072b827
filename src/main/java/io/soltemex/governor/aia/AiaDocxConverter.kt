/*
 * Turns a report's HTML into a Word document held in memory. convert parses the HTML with Jsoup,
 * picks a palette and may fetch raster captures of chart canvases from PdfRenderer. It then sets
 * up an A4 page with a page-number footer and writes, in this order, the hero, the content before
 * the first section, every section, the trailing content and the footer. renderElement routes each
 * HTML element, by its class names and tag, to a renderer that appends paragraphs or borderless
 * tables built from small cell helpers. The per-conversion counters and capture maps live on the
 * object, so convert resets them when it starts.
 */
package io.soltemex.governor.aia

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.util.IdentityHashMap
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.apache.poi.util.Units
import org.apache.poi.xwpf.model.XWPFHeaderFooterPolicy
import org.apache.poi.xwpf.usermodel.BreakType
import org.apache.poi.xwpf.usermodel.ParagraphAlignment
import org.apache.poi.xwpf.usermodel.UnderlinePatterns
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xwpf.usermodel.XWPFFooter
import org.apache.poi.xwpf.usermodel.XWPFParagraph
import org.apache.poi.xwpf.usermodel.XWPFRun
import org.apache.poi.xwpf.usermodel.XWPFTable
import org.apache.poi.xwpf.usermodel.XWPFTableCell
import org.apache.poi.xwpf.usermodel.XWPFTableRow
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblLayoutType
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth
import org.slf4j.LoggerFactory

/**
 * HTML → DOCX 컨버터
 *
 * 페이지 구분: 섹션 간 page-break
 */
object AiaDocxConverter {

    // ── 팔레트 ──

    private val THEMES = mapOf(
        "paper"    to ThemePalette("1B4C40", "876419", "1C1A17", "5A5650", "FFFFFF", "F5F2ED"),
        "midnight" to ThemePalette("1A4EAE", "0F8172", "1A1A1A", "555555", "FFFFFF", "F0F2F5"),
        "slate"    to ThemePalette("1F3686", "2B5398", "1A1D24", "505868", "FFFFFF", "F0F2F5"),
        "ink"      to ThemePalette("222222", "444444", "0A0A0A", "555555", "FFFFFF", "F5F5F5"),
        "forest"   to ThemePalette("185730", "947622", "1A2818", "5A6A52", "FAFCF8", "F2F6EE"),
        "ivory"    to ThemePalette("925724", "276358", "2C2418", "7A6E5C", "FEFCF8", "F8F4EE"),
        "frost"    to ThemePalette("1D4C9E", "0C7068", "1A2332", "5A6A7A", "FFFFFF", "F2F5FA"),
        "bloom"    to ThemePalette("993862", "A76122", "2A1F24", "6B5560", "FFFFFF", "FDF0F4"),
        "sage"     to ThemePalette("27633F", "527A2A", "1A2818", "5A6A52", "FAFCF8", "F2F6EE")
    )

    private val COLOR_MAP = mapOf(
        "accent" to "accent", "green" to "green", "red" to "red",
        "purple" to "purple", "amber" to "amber", "pink" to "pink"
    )

    // ── 차트 래스터 캡쳐 캐시 ──
    // 선택자별 캡쳐 결과 (convert 호출마다 갱신)
    private var elementCaptures: Map<String, List<PdfRenderer.ElementCapture>> = emptyMap()
    // 차트 canvas → 문서 내 순번 (Identity 기반 매핑)
    private var chartDomIndex: Map<Element, Int> = emptyMap()
    /**
     * Per-conversion counters that convert resets. sectionCount decides whether a section or the
     * references get a page break before them. chartIndex is the fallback position for a canvas
     * that is missing from chartDomIndex. preIndex picks which "pre" capture a code block may use.
     */
    private var sectionCount = 0
    private var chartIndex = 0
    private var preIndex = 0

    // ── 인라인 태그 ──

    private val INLINE_TAGS = setOf("em", "i", "strong", "b", "a", "span", "sup", "sub", "code", "br", "small", "mark", "u", "s", "del")

    // ── 본문 영역 폭 (A4 11906 - 좌우 마진 각 1440) ──
    private const val BODY_W = 9026

    // ── 신택스 하이라이팅 ──

    // ── 키워드 사전 ──

    private val KEYWORDS_C = setOf("auto", "break", "case", "char", "const", "continue", "default", "do", "double", "else", "enum", "extern", "float", "for", "goto", "if", "inline", "int", "long", "register", "return", "short", "signed", "sizeof", "static", "struct", "switch", "typedef", "union", "unsigned", "void", "volatile", "while", "bool", "class", "namespace", "new", "delete", "private", "protected", "public", "template", "typename", "virtual", "override", "final", "constexpr", "nullptr", "using", "throw", "try", "catch", "noexcept", "static_cast", "dynamic_cast", "const_cast", "reinterpret_cast", "operator", "explicit", "friend", "mutable", "concept", "requires", "co_await", "co_return", "co_yield", "consteval", "constinit", "import", "export", "module")
    /**
     * Keyword lookups are exact and case-sensitive, so in a python block "False" and "None" match
     * but "false" does not. tokenizeLine picks one set by the block's language, or joins the C,
     * Python and JS sets when the language is unknown.
     */
    private val KEYWORDS_PY = setOf("and", "as", "assert", "async", "await", "break", "class", "continue", "def", "del", "elif", "else", "except", "False", "finally", "for", "from", "global", "if", "import", "in", "is", "lambda", "None", "nonlocal", "not", "or", "pass", "raise", "return", "True", "try", "while", "with", "yield")
    private val KEYWORDS_JS = setOf("abstract", "arguments", "await", "boolean", "break", "byte", "case", "catch", "char", "class", "const", "continue", "debugger", "default", "delete", "do", "double", "else", "enum", "eval", "export", "extends", "false", "final", "finally", "float", "for", "function", "goto", "if", "implements", "import", "in", "instanceof", "int", "interface", "let", "long", "native", "new", "null", "of", "package", "private", "protected", "public", "return", "short", "static", "super", "switch", "synchronized", "this", "throw", "throws", "transient", "true", "try", "typeof", "undefined", "var", "void", "volatile", "while", "with", "yield")

    private val KEYWORDS_BASH = setOf("if", "then", "else", "elif", "fi", "case", "esac", "for", "while", "until", "do", "done", "in", "function", "select", "time", "return", "exit", "export", "source", "alias", "unalias", "echo", "printf", "read", "local", "declare", "set", "unset", "shift", "trap", "eval", "exec")

    /**
     * CMake commands are matched exactly as written, so an upper-case command such as ADD_LIBRARY
     * stays uncoloured.
     */
    private val KEYWORDS_CMAKE = setOf("cmake_minimum_required", "project", "add_library", "add_executable", "target_link_libraries", "target_compile_features", "target_compile_options", "target_include_directories", "set", "if", "elseif", "else", "endif", "find_package", "include", "message", "option", "install", "add_subdirectory", "configure_file", "foreach", "endforeach", "macro", "endmacro", "function", "endfunction", "list", "string", "file", "get_filename_component")

    // ══════════════════════════════════════════════
    // 변환 진입점
    // ══════════════════════════════════════════════

    // The per-document state above lives on this object, so one conversion runs at a time.
    @Synchronized
    fun convert(html: String, theme: String = "paper"): ByteArray {
        // Jsoup builds a full document even from a fragment, so the selectors below work whether
        // or not the input has html and body tags.
        val doc = Jsoup.parse(html)
        // An unknown theme name falls back to the paper palette rather than failing.
        val palette = THEMES[theme] ?: THEMES["paper"]!!
        val xwpf = XWPFDocument()
        // The counters must be zeroed before anything is rendered, because the renderers read or
        // bump them. Without this, a later conversion would start with spurious page breaks and
        // shifted capture indexes.
        sectionCount = 0
        chartIndex = 0
        preIndex = 0

        // 차트 canvas → 문서 내 순번 (Identity 기반 매핑)
        chartDomIndex = IdentityHashMap<Element, Int>().apply {
            // Each chart canvas is numbered in document order. The map is keyed by node identity,
            // so two canvases with equal content still get distinct numbers. renderChartAsTable
            // uses the number to find its capture.
            doc.select("canvas[data-chart]").forEachIndexed { i, cv -> put(cv, i) }
        }

        // 차트 canvas 래스터 캡쳐 (실패 시 빈 맵)
        elementCaptures = try {
            // Only chart canvases are captured. Results are grouped by selector string, so later
            // lookups use "canvas[data-chart]" as the key. Any exception from the renderer leaves
            // the map empty, and charts then fall back to hand-built tables.
            val selectors = listOf("canvas[data-chart]")
            val raw = PdfRenderer.captureElements(html, selectors, theme)
            raw.groupBy { it.selector }
        } catch (e: Exception) {
            emptyMap()
        }

        // 페이지 크기·여백 및 쪽 번호 설정
        configurePageMargins(xwpf)

        // 분석 컨테이너 루트 서칭
        val container = doc.selectFirst(".o-container") ?: doc.body()
        
        // 1. 히어로 블록 처리
        val hero = container.selectFirst("section.o-hero, .o-hero, header.o-hero")
        // The hero is searched for anywhere inside the container and drawn before any other
        // content, whatever its position in the HTML.
        if (hero != null) {
            renderHero(xwpf, hero, palette)
        }

        // 2. 메인 컨텐츠 처리
        val trailing = mutableListOf<Element>()
        // Direct children of the container are split by position. Those before the first section
        // or verdict box are rendered at once. Those after it wait in trailing and are drawn after
        // all sections, even if they sat between two sections in the HTML.
        var seenSection = false
        
        container.children().forEach { child ->
            val cls = child.classNames()
            when {
                // Any direct header child is skipped here, hero or not; only the hero selected
                // above gets drawn.
                cls.contains("o-hero") || child.tagName() == "header" -> { /* 이미 처리됨 */ }
                // Sections are not drawn in this loop. The select call below collects them,
                // including sections nested deeper than one level.
                cls.contains("o-section") || cls.contains("o-verdict-box") -> {
                    seenSection = true
                }
                // Direct footer children are skipped here because the first footer in the whole
                // document is drawn once at the end.
                cls.contains("theme-bar") || child.tagName() == "footer" -> { /* 무시 */ }
                else -> {
                    if (seenSection) {
                        trailing.add(child)
                    } else {
                        renderElement(xwpf, child, palette)
                    }
                }
            }
        }

        // 3. 컨텐츠 섹션
        container.select("section.o-section, .o-section, .o-verdict-box").forEach { section ->
            renderSection(xwpf, section, palette)
        }

        // 4. 섹션 뒤에 오는 요소 (참고문헌 앞에는 쪽 나눔)
        trailing.forEach { el ->
            if (el.hasClass("o-references") && sectionCount > 0) {
                // References start on their own page only when at least one section was drawn; the
                // page break run sits alone in an otherwise empty paragraph.
                val pb = xwpf.createParagraph().createRun()
                pb.addBreak(BreakType.PAGE)
            }
            renderElement(xwpf, el, palette)
        }

        // 5. 푸터 처리
        val footer = doc.selectFirst("footer")
        // Only the first footer in the document is rendered, as a centred line of its text.
        if (footer != null) {
            renderFooter(xwpf, footer, palette)
        }

        // The whole package is built in memory. The document is closed after writing, and the
        // returned bytes are the complete .docx file.
        val out = ByteArrayOutputStream()
        xwpf.write(out)
        xwpf.close()
        return out.toByteArray()
    }

    // ══════════════════════════════════════════════
    // 페이지 설정
    // ══════════════════════════════════════════════

    private fun configurePageMargins(xwpf: XWPFDocument) {
        // Adds new section properties to the body rather than editing existing ones, so this runs
        // once per document before any content.
        val body = xwpf.document.body
        val sectPr = body.addNewSectPr()
        
        // A4 용지: 11906 x 16838 twip
        val pgSz = sectPr.addNewPgSz()
        // Page size and margins are in twips (twentieths of a point). Every fixed-width table
        // relies on these margins leaving exactly BODY_W between them.
        pgSz.w = BigInteger.valueOf(11906L)
        pgSz.h = BigInteger.valueOf(16838L)
        
        // 사방 여백 1440 twip (1인치)
        val pgMar = sectPr.addNewPgMar()
        pgMar.top = BigInteger.valueOf(1440L)
        pgMar.bottom = BigInteger.valueOf(1440L)
        pgMar.left = BigInteger.valueOf(1440L)
        pgMar.right = BigInteger.valueOf(1440L)

        // Footer "PAGE / NUMPAGES" 필드 자동 삽입 로직
        val policy = XWPFHeaderFooterPolicy(xwpf, sectPr)
        // The default footer holds one centred paragraph and applies to every page of this single
        // section.
        val footerDoc: XWPFFooter = policy.createFooter(XWPFHeaderFooterPolicy.DEFAULT)
        val fp: XWPFParagraph = footerDoc.createParagraph()
        fp.alignment = ParagraphAlignment.CENTER
        
        val ctP = fp.ctp
        // 1. "PAGE" Field 추가
        val fldPage = ctP.addNewFldSimple()
        // Simple fields are appended in the order PAGE, slash run, NUMPAGES, so once Word updates
        // the fields the footer reads like "3 / 12".
        fldPage.instr = " PAGE "
        val pgInitRun = fldPage.addNewR()
        pgInitRun.addNewT().stringValue = "1" // 필드 갱신 전 표시될 값

        // 2. " / " 구분자 텍스트 추가
        val slashRun = fp.createRun()
        // Only the separator run gets the small grey styling; the field runs are created without
        // run properties and use the paragraph's defaults.
        slashRun.setText(" / ")
        slashRun.fontSize = 9
        slashRun.color = "999999"
        slashRun.fontFamily = "맑은 고딕"
        
        // 3. "NUMPAGES" (총 페이지 수) Field 추가
        val fldTotal = ctP.addNewFldSimple()
        fldTotal.instr = " NUMPAGES "
        val totalInitRun = fldTotal.addNewR()
        totalInitRun.addNewT().stringValue = "1" // 필드 갱신 전 표시될 값
    }



    private val log = LoggerFactory.getLogger(AiaDocxConverter::class.java)

    /**
     * Font family used by the hero, KPI and section heading runs. Other renderers spell the same
     * name as a literal, so changing the font means editing both.
     */
    private const val FONT = "맑은 고딕"


    // ── Hero ────────────────────────────────────────────────
    private fun renderHero(xwpf: XWPFDocument, hero: Element, palette: ThemePalette) {
        // Draws the hero as centred paragraphs in a fixed order: eyebrow, h1, subtitle, tags, then
        // KPI cards, each only if present, followed by a spacer. The DOM order of these parts
        // inside the hero does not matter.
        val eyebrow = hero.selectFirst(".a-eyebrow, p.a-eyebrow")
        if (eyebrow != null) {
            val p = xwpf.createParagraph()
            p.alignment = ParagraphAlignment.CENTER
            p.spacingAfter = 40
            val r = p.createRun()
            r.setText(eyebrow.text())
            r.fontSize = 10
            r.setColor(palette.accent)
            r.fontFamily = FONT
            r.isBold = true
        }

        val h1 = hero.selectFirst("h1")
        if (h1 != null) {
            val p = xwpf.createParagraph()
            p.alignment = ParagraphAlignment.CENTER
            p.spacingAfter = 80
            val r = p.createRun()
            r.setText(h1.text())
            r.isBold = true
            r.fontSize = 22
            r.setColor(palette.accent)
            r.fontFamily = FONT
        }

        // subtitle / a-p-lg
        val subtitle = hero.selectFirst(".a-p-lg, .subtitle, p.subtitle")
        if (subtitle != null) {
            val p = xwpf.createParagraph()
            p.alignment = ParagraphAlignment.CENTER
            p.spacingAfter = 120
            val r = p.createRun()
            r.setText(subtitle.text())
            r.fontSize = 12
            r.setColor(palette.textSecondary)
            r.fontFamily = FONT
        }

        // tags
        val tags = hero.select(".a-tag")
        if (tags.isNotEmpty()) {
            val p = xwpf.createParagraph()
            p.alignment = ParagraphAlignment.CENTER
            p.spacingAfter = 120
            tags.forEachIndexed { i, tag ->
                val r = p.createRun()
                // All tags share one paragraph, and each tag after the first is prefixed with a
                // spaced bar, so tags A, B and C read "A  |  B  |  C".
                r.setText(if (i > 0) "  |  " + tag.text() else tag.text())
                r.fontSize = 10
                r.setColor(palette.accent)
                r.fontFamily = FONT
                r.isBold = true
            }
        }

        // KPI 카드
        val kpis = hero.select(".m-kpi, .m-kpi-card")
        // KPI cards anywhere inside the hero go through the same four-per-row card table as KPI
        // strips in sections.
        if (kpis.isNotEmpty()) {
            renderKpiRow(xwpf, kpis, palette)
        }

        addSpacer(xwpf)
    }

    // ── KPI 카드 행 (4열 그리드) ────────────────────────────
    private fun renderKpiRow(xwpf: XWPFDocument, kpis: List<Element>, palette: ThemePalette) {
        // Lays KPIs out as card tables with up to four cells per row. A short last row is not
        // padded, so cardRow stretches its cells across the full body width. Example: six KPIs
        // give one row of four cells 2046 twips wide and one row of two cells 4373 twips wide.
        val cols = 4
        kpis.chunked(cols).forEach { row ->
            val tbl = cardRow(xwpf, row.size)
            row.forEachIndexed { i, kpi ->
                val cell = tbl[i]
                // Passing no accent gives every KPI card a thin line-colour top border instead of
                // a thick coloured one.
                styleCard(cell, palette, null)

                // reset paragraph for each cell
                var first = true
                // cardRow leaves each cell holding one empty paragraph. The first call reuses it
                // and later calls append, so no blank line opens the card.
                fun para(): XWPFParagraph {
                    if (first) { first = false; return cell.paragraphs[0] }
                    return cell.addParagraph()
                }

                // eyebrow
                kpi.selectFirst(".a-eyebrow")?.let { eb ->
                    val r = para().createRun()
                    // The eyebrow is upper-cased and letter-spaced by 20 twentieths of a point,
                    // which is 1pt.
                    r.setText(eb.text().uppercase())
                    r.fontSize = 7
                    r.isBold = true
                    r.setColor(palette.textSecondary)
                    r.fontFamily = FONT
                    r.setCharacterSpacing(20)
                }

                // stat
                val stat = kpi.selectFirst(".a-stat")?.text() ?: ""
                val r = para().createRun()
                r.setText(stat)
                r.isBold = true
                // A stat run is created even when the card has no .a-stat, in which case its text
                // is empty. Stats longer than eight characters are set smaller: "1,234,567" (nine
                // characters) is 14pt, while "98.6%" stays at 17pt.
                r.fontSize = if (stat.length > 8) 14 else 17
                r.setColor(palette.accent)
                r.fontFamily = FONT

                // unit
                val unit = kpi.selectFirst(".a-stat-unit")?.text()
                    ?: kpi.selectFirst("p")?.text()
                // The unit comes from .a-stat-unit, or else from the first <p> in the card; a card
                // with neither gets no unit line.
                if (unit != null) {
                    val r = para().createRun()
                    r.setText(unit)
                    r.fontSize = 8
                    r.setColor(palette.textSecondary)
                    r.fontFamily = FONT
                }

                // trend
                kpi.selectFirst(".a-stat-trend")?.let { tr ->
                    val r = para().createRun()
                    r.setText(tr.text())
                    r.fontSize = 8
                    r.isBold = true
                    r.setColor(palette.accentAlt)
                    r.fontFamily = FONT
                }

                // Spacing is tightened only after all runs are in place. That way every paragraph
                // in the cell, including the reused first one, gets 30 twips after and loses its
                // leading whitespace.
                tightParas(cell, 30)
            }
        }
        addSpacer(xwpf)
    }

    // ── 섹션 ────────────────────────────────────────────────


    private fun renderSection(xwpf: XWPFDocument, section: Element, palette: ThemePalette) {
        // Every section after the first starts on a new page. The break run sits in its own
        // paragraph before the section art and headings.
        if (sectionCount > 0) {
            val pb = xwpf.createParagraph()
            pb.createRun().addBreak(BreakType.PAGE)
        }
        sectionCount++

        val header = section.selectFirst(".o-section-header")
            ?: section.select("header, div").firstOrNull { el ->
                el.children().any { it.tagName() == "h2" } &&
                    el.children().any { it.hasClass("a-eyebrow") }
            }
        // The attribute tags the header so that renderElement, when it later meets the header
        // through renderChildren, draws its other children but not the eyebrow and h2 already
        // printed here. This also covers headers found by the fallback search, which lack the
        // o-section-header class.
        header?.attr("data-docx-header", "1")

        val firstImg = section.children().firstOrNull()
        // A leading section-art image is drawn above the headings and marked done, so
        // renderChildren's pass skips it at the data-docx-done check in renderElement.
        if (firstImg?.tagName() == "img" && firstImg.hasClass("section-art")) {
            renderImage(xwpf, firstImg)
            firstImg.attr("data-docx-done", "1")
        }

        val eyebrow = header?.selectFirst(".a-eyebrow")
        // Without a header, the h2 must be a direct child of the section. An h2 deeper down is
        // left for renderElement, which draws it as a subheading.
        val h2 = header?.selectFirst("h2") ?: section.children().firstOrNull { it.tagName() == "h2" }
        if (eyebrow != null) {
            val p = xwpf.createParagraph()
            p.spacingBefore = 300
            p.spacingAfter = 40
            // Keep-with-next on both the eyebrow and the title keeps them on the same page as the
            // section's first content block.
            p.setKeepNext(true)
            val r = p.createRun()
            r.setText(eyebrow.text().uppercase())
            r.fontSize = 9
            r.isBold = true
            r.setColor(palette.accent)
            r.fontFamily = FONT
        }

        if (h2 != null) {
            val p = xwpf.createParagraph()
            // When there is an eyebrow, it supplies the top spacing; the title adds its own
            // spacing only when it opens the section.
            if (eyebrow == null) p.spacingBefore = 360
            p.spacingAfter = 120
            p.setKeepNext(true)
            val r0 = p.createRun()
            // The heavy rule character and the title are separate runs in one paragraph, so the
            // rule takes the accent colour without the bold.
            r0.setText("━  ")
            r0.setColor(palette.accent)
            r0.fontSize = 14
            r0.fontFamily = FONT
            val r = p.createRun()
            r.setText(h2.text())
            r.isBold = true
            r.fontSize = 14
            r.setColor(palette.accent)
            r.fontFamily = FONT
        }

        // skipHeader drops the direct h2 and .o-section-header children, which were drawn above.
        // All other children go through renderElement in document order.
        renderChildren(xwpf, section, palette, skipHeader = true)
    }

    // ── 요소 dispatch ──
    private fun renderChildren(xwpf: XWPFDocument, parent: Element, palette: ThemePalette, skipHeader: Boolean = false) {
        // Renders only element children; bare text sitting directly inside parent is not drawn by
        // this method.
        for (child in parent.children()) {
            // 섹션 헤더와 h2는 renderSection에서 이미 출력됨
            if (skipHeader && (child.hasClass("o-section-header") || child.tagName() == "h2")) continue
            renderElement(xwpf, child, palette)
        }
    }



    /**
     * Chooses one renderer per element from its classes and tag. Branches are tried in order and
     * the first match wins. For example, <div class="m-card o-two-col"> is drawn as a card rather
     * than two columns, and <p class="m-callout"> becomes a callout rather than a paragraph.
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
                // Only the header's direct children are filtered. An eyebrow or h2 nested deeper
                // inside one of them still reaches renderElement.
                children.filter { c ->
                    !c.hasClass("a-eyebrow") && c.tagName() != "h2"
                }.forEach { c -> renderElement(xwpf, c, palette) }
                return
            }

            // ── Top theme bar: skip ──
            classes.contains("theme-bar") -> return

            // ── Direct heading elements (h2/h3/h4) ──
            tag == "h2" -> renderSubheading(xwpf, el, palette, 14)
            // Heading levels map to 14, 12 and 11pt. h5 and h6 fall through to the generic
            // fallback at the end.
            tag == "h3" -> renderSubheading(xwpf, el, palette, 12)
            tag == "h4" -> renderSubheading(xwpf, el, palette, 11)

            // ── KPI strip (contains multiple m-kpi items) ──
            classes.any { it.startsWith("o-kpi-strip") } -> {
                // A strip with no KPI descendants renders nothing, not even its text.
                val kpis = el.select(".m-kpi, .m-kpi-card")
                if (kpis.isNotEmpty()) renderKpiRow(xwpf, kpis, palette)
            }

            // ── Standalone m-kpi (when not inside a strip) ──
            classes.contains("m-kpi") || classes.contains("m-kpi-card") -> {
                // A lone KPI becomes a one-cell row spanning the full body width.
                renderKpiRow(xwpf, listOf(el), palette)
            }

            // ── Callout boxes ──
            classes.contains("m-callout") || classes.contains("m-callout-warn") -> {
                // An element with only m-callout-danger does not reach this branch. renderCallout
                // applies the danger style only to an element that also carries m-callout or
                // m-callout-warn.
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
                // Content panels, score panels and checklists add no frame of their own; their
                // children are drawn one by one.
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
                val table = el.selectFirst("table")
                // A wrapper without a table draws nothing.
                if (table != null) renderTable(xwpf, table, palette)
            }

            // ── Verdict ──
            classes.contains("o-verdict") -> {
                // A verdict draws its do block and then its don't block. The o-verdict-do/dont
                // branch below handles those blocks when they are met outside a verdict.
                renderVerdict(xwpf, el, palette)
            }

            // ── Verdict DO/DON'T ──
            classes.contains("o-verdict-do") || classes.contains("o-verdict-dont") -> {
                // Render only the child elements
                renderChildren(xwpf, el, palette)
            }

            // ── Quote block ──
            classes.contains("m-quote-block") || tag == "blockquote" -> {
                // Any <blockquote> also lands here, and its text is flattened into one italic run.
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
                // Plain paragraphs are checked after the class-based branches, so a <p> carrying a
                // known component class is drawn as that component.
                renderParagraph(xwpf, el, palette)
            }

            // ── Tables ──
            tag == "table" || classes.contains("m-table") -> {
                // A div with class m-table is passed as it is. renderTable then looks for a nested
                // <table> and draws nothing if there is none.
                renderTable(xwpf, el, palette)
            }

            // ── Lists ──
            tag == "ul" || tag == "ol" -> {
                // Lists draw only their direct <li> children. A nested list is flattened into the
                // text of its parent item.
                renderList(xwpf, el, palette)
            }

            // ── Skip marked content ──
            el.hasAttr("data-docx-done") -> { /* Skip */ }

            // ── Image ──
            tag == "img" || classes.contains("section-art") -> {
                // Images marked done by renderSection stop at the branch just above. That check
                // sits after the heading, paragraph, table and list branches, so it guards only
                // the branches below it.
                renderImage(xwpf, el)
            }

            // ── Canvas (charts → data table) ──
            tag == "canvas" && el.hasAttr("data-chart") -> {
                // Each chart canvas is drawn as its captured image when a usable capture exists,
                // and otherwise as a table of its data.
                renderChartAsTable(xwpf, el, palette)
            }
            tag == "canvas" -> { /* Skip canvas without chart data */ }

            // ── Figure (image + caption) ──
            tag == "figure" -> {
                // Only the first image and the first caption of a figure are drawn, with the image
                // above the caption.
                val img = el.selectFirst("img")
                if (img != null) renderImage(xwpf, img)
                val caption = el.selectFirst("figcaption")
                if (caption != null) {
                    val p = xwpf.createParagraph()
                    p.alignment = ParagraphAlignment.CENTER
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
                // A container is drawn as one paragraph when it has no child elements, or when all
                // its child elements are inline tags and it has non-blank text of its own.
                // Example: <div>Total <b>42</b></div> becomes one paragraph with a bold run, while
                // <div><b>42</b></div> has no text of its own and is walked child by child.
                if (el.children().isEmpty() || inlineOnly) {
                    // Leaf or inline-only: render as a single paragraph with inline formatting
                    if (el.text().isNotBlank()) {
                        renderParagraph(xwpf, el, palette)
                        return
                    }
                }
                // Containers that fail the test above, or whose text is blank, are walked child by
                // child.
                renderChildren(xwpf, el, palette)
            }

            // ── Eyebrow span ──
            tag == "span" && classes.contains("a-eyebrow") -> {
                // Render as an uppercase label
                val p = xwpf.createParagraph()
                // A span reaches here only as a block-level child; spans inside paragraphs are
                // handled by renderInlineContent.
                p.spacingAfter = 40
                val run = p.createRun()
                run.setText(el.text().uppercase()); run.fontSize = 9
                run.isBold = true; run.color = palette.accent
                run.fontFamily = "맑은 고딕"
            }

            else -> {
                // Fallback: render text content as paragraph
                val text = el.text().trim()
                // Unrecognised elements are kept only when their trimmed text is longer than two
                // characters. So a stray "OK" is dropped while "N/A" is kept.
                if (text.isNotEmpty() && text.length > 2) {
                    renderParagraph(xwpf, el, palette)
                }
            }
        }
    }

    // ─── Callout boxes ──────────────────────────────────────────────
    private fun renderCallout(xwpf: XWPFDocument, el: Element, palette: ThemePalette) {
        // Draws the callout as a single full-width cell shaded with the surface colour, with a 3pt
        // bar down its left edge. Danger takes precedence over warn, and both override the
        // palette's alternate accent, which plain callouts use.
        val isWarn = el.hasClass("m-callout-warn") || el.hasClass("m-callout-danger")
        val accentColor = when {
            el.hasClass("m-callout-danger") -> "B03A2E"
            isWarn -> "C27A1A"
            else -> palette.accentAlt
        }

        val table = xwpf.createTable(1, 1)
        removeTableBorders(table)
        tableColumns(table, listOf(BODY_W))
        val cell = table.getRow(0).getCell(0)
        // Clearing the cell leaves one empty paragraph for calloutParagraph to reuse.
        cell.text = ""
        cell.setColor(palette.surfaceBg)
        cellBorders(cell, null, Bd(24, accentColor), null, null)
        cellMargins(cell, 160, 280, 160, 280)

        // Track whether we're still on the cell's first paragraph
        var first = Ref.BooleanRef()
        // The flag is shared by every calloutParagraph call below, so only the first piece of
        // content reuses the cell's initial paragraph.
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
        // Every descendant <p> counts as a body paragraph, not just direct children. Only when
        // there are none is the element's own direct text used, and text inside child elements is
        // then not shown.
        if (ps.isEmpty()) {
            // Direct text content (no child paragraphs)
            val text = el.ownText()
            if (text.isNotBlank()) {
                val run = calloutParagraph(first, cell).createRun()
                run.setText(text); run.fontSize = 10
                run.color = palette.textColor; run.fontFamily = "맑은 고딕"
            }
        }
        // Each <p> gets its own paragraph, keeping inline bold, italic, code and grade formatting.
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
        el.select("ul, ol").filter { l -> l.parents().takeWhile { it !== el }.none { it.tagName() == "ul" || it.tagName() == "ol" } }.forEach { list ->
            list.children().filter { it.tagName() == "li" }.forEachIndexed { idx, li ->
                val run = calloutParagraph(first, cell).createRun()
                // Only lists that are not inside another list within the callout are walked. Each
                // item's text, including any nested lists, becomes one line, prefixed with "1.
                // "-style numbering for <ol> or a bullet for <ul>.
                run.setText((if (list.tagName() == "ol") "${idx+1}. " else "\u2022 ") + li.text())
                run.fontSize = 10; run.setColor(palette.textColor); run.fontFamily = "맑은 고딕"
            }
        }

        // Tightening after all content is in place gives each paragraph 60 twips after and trims
        // leading whitespace from its first text run.
        tightParas(cell, 60)
        addSpacer(xwpf)
    }


    // ── m-card-grid → card grid table ──────────────────────────────

    private fun renderCardGrid(xwpf: XWPFDocument, el: Element, palette: ThemePalette) {
        // Collects the grid's cards, leaving out any card nested inside another card within the
        // grid. Inner cards are then drawn by fillCardWalk as part of their parent instead of as
        // separate cells.
        val cards = el.select(".m-card").filter { c ->
            c.parents().none { it != el && it.hasClass("m-card") && it.parents().contains(el) }
        }
        // A grid without cards is treated as a plain container.
        if (cards.isEmpty()) {
            renderChildren(xwpf, el, palette)
            return
        }

        // Cards per row come from the first class that matches o-card-grid- followed by a digit,
        // so o-card-grid-2 gives two. Without such a class, up to three cards share a row. The
        // result is clamped to between one and four, so o-card-grid-6 still yields four per row.
        val perRow = el.classNames()
            .mapNotNull { Regex("o-card-grid-(\\d)").find(it)?.groupValues?.get(1)?.toIntOrNull() }
            .firstOrNull() ?: minOf(cards.size, 3)

        for (chunk in cards.chunked(perRow.coerceIn(1, 4))) {
            val cells = cardRow(xwpf, chunk.size)
            chunk.forEachIndexed { i, card ->
                val hasAccent = card.classNames().any { it.startsWith("m-card-") }
                // Only cards with an m-card- colour class get the thick coloured top border; the
                // others get the thin line colour.
                styleCard(cells[i], palette, if (hasAccent) resolveCardColor(card, palette) else null)
                fillCard(cells[i], card, palette)
            }
            // A tiny 4pt paragraph after each row keeps consecutive card-row tables apart.
            xwpf.createParagraph().apply { spacingAfter = 0; createRun().setFontSize(4) }
            // Charts inside the cards are drawn after the row, because fillCardWalk does not draw
            // canvases inside cells.
            for (card in chunk) for (cv in card.select("canvas[data-chart]")) renderChartAsTable(xwpf, cv, palette)
        }
        addSpacer(xwpf)
    }

    /**
     * Draws a lone card as a one-cell row across the full body width, followed by any charts it
     * contains and then a spacer.
     */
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
        // cardAccent is resolved even for cards without a colour class, where it is the palette
        // accent. It colours the eyebrow, headings and stats inside the card.
        val cardAccent = resolveCardColor(card, palette)
        // One flag threads through the whole recursive walk, so nested containers do not each
        // reuse the first paragraph.
        val first = Ref.BooleanRef()
        first.element = true
        fillCardWalk(first, cell, cardAccent, palette, card)
        tightParas(cell, 40)
    }

    // ── m-pipeline → horizontal node table ──────────────────────

    private fun renderPipeline(xwpf: XWPFDocument, el: Element, palette: ThemePalette) {
        // Draws up to six pipeline nodes as a two-row table, with titles on top, descriptions
        // below and an arrow column between each pair of nodes. Nodes past the sixth are not
        // drawn.
        val nodes = el.select(".m-pipe-node")
        if (nodes.isEmpty()) return

        val colCount = minOf(nodes.size, 6)
        // Example: four nodes need 4 × 2 − 1 = 7 columns, with nodes at columns 0, 2, 4 and 6 and
        // arrows at 1, 3 and 5.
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
                // Only the lower cell of an arrow column is given a 200-twip width; the upper cell
                // holds the arrow and keeps its default width.
                val cpr = arrowCell2.ctTc.addNewTcPr()
                cpr.addNewTcW().setW(BigInteger.valueOf(200))
            }
        }
        addSpacer(xwpf)
    }

    // ── o-verdict → do/dont blocks ──────────────────────────────

    private fun renderVerdict(xwpf: XWPFDocument, el: Element, palette: ThemePalette) {
        // Only the first do block and the first don't block are drawn, do before don't, whatever
        // their order in the HTML. Other children of the verdict are not drawn.
        val doSection = el.selectFirst(".o-verdict-do")
        val dontSection = el.selectFirst(".o-verdict-dont")
        if (doSection != null) renderChildren(xwpf, doSection, palette)
        if (dontSection != null) renderChildren(xwpf, dontSection, palette)
    }

    // ── paragraph → XWPFParagraph ───────────────────────────────

    private fun renderParagraph(xwpf: XWPFDocument, el: Element, palette: ThemePalette) {
        // A paragraph with blank text produces nothing, even if it contains non-text elements.
        val text = el.text().trim()
        if (text.isEmpty()) return

        // Eyebrow and stat paragraphs lose their inline formatting: the whole text becomes a
        // single styled run, with large stats at 18pt and others at 15pt.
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
        // Runs are built from the element's child nodes. Then the first text run's leading
        // whitespace is removed so that source indentation does not show.
        renderInlineContent(p, el, palette, false, false)
        trimLead(p)
    }

    /**
     * Appends one run per text node or special inline element to p, recursing into other elements
     * and carrying bold and italic down. Example: <strong>Net <em>gain</em></strong> gives "Net "
     * in bold and "gain" in bold italic.
     */
    private fun renderInlineContent(
        p: XWPFParagraph, el: Node, palette: ThemePalette,
        bold: Boolean, italic: Boolean
    ) {
        for (child in el.childNodes()) {
            when {
                child is TextNode -> {
                    val t = child.text()
                    // Whitespace-only text nodes produce no run at all. Non-blank text is kept as
                    // written, including its leading and trailing spaces.
                    if (t.isNotBlank()) {
                        val run = p.createRun(); run.setText(t); run.fontSize = 11; run.fontFamily = "맑은 고딕"
                        if (bold) run.isBold = true
                        if (italic) run.isItalic = true
                    }
                }
                child is Element -> {
                    // Bold and italic accumulate down the tree, so once a flag is set it stays on
                    // for every descendant.
                    val childBold = bold || child.tagName() == "strong" || child.tagName() == "b"
                    val childItalic = italic || child.tagName() == "em" || child.tagName() == "i"
                    when {
                        child.tagName() == "code" -> {
                            // Inline code becomes one 10pt Consolas run of the element's whole
                            // text. It keeps inherited bold but not italic, and markup inside it
                            // is not walked.
                            val run = p.createRun(); run.setText(child.text()); run.fontSize = 10
                            run.fontFamily = "Consolas"; run.setColor(palette.accent); if (childBold) run.isBold = true
                        }
                        // A <br> becomes a line break inside the same paragraph.
                        child.tagName() == "br" -> p.createRun().addBreak()
                        child.tagName() == "sup" -> {
                            // Superscripts drop inherited bold and italic and are set at 8pt. The
                            // table and callout renderers recognise them by their vertical
                            // alignment and leave their size alone.
                            val run = p.createRun(); run.setText(child.text())
                            run.setVerticalAlignment("superscript"); run.fontSize = 8; run.fontFamily = "맑은 고딕"
                            run.setColor(palette.accent)
                        }
                        child.tagName() == "span" && child.hasClass("a-grade") -> {
                            val run = p.createRun(); run.setText(child.text())
                            run.isBold = true; run.fontSize = 11; run.fontFamily = "맑은 고딕"
                            // Grade badges get fixed colours for grades a, b and c; any other
                            // grade uses the palette accent.
                            run.setColor(when {
                                child.hasClass("a-grade-a") -> "185632"
                                child.hasClass("a-grade-b") -> "1D4C9E"
                                child.hasClass("a-grade-c") -> "A76122"
                                else -> palette.accent
                            })
                        }
                        else -> renderInlineContent(p, child, palette, childBold, childItalic)
                    }
                }
            }
        }
    }

    /**
     * Subheadings are bold in the alternate accent, with keep-with-next so a heading is not left
     * alone at the bottom of a page.
     */
    private fun renderSubheading(xwpf: XWPFDocument, el: Element, palette: ThemePalette, fontSize: Int = 12) {
        val p = xwpf.createParagraph(); p.spacingBefore = 200; p.spacingAfter = 80
        p.setKeepNext(true)
        val run = p.createRun(); run.setText(el.text()); run.isBold = true
        run.fontSize = fontSize; run.setColor(palette.accentAlt); run.fontFamily = "맑은 고딕"
    }


    // ═══════════════════════════
    //  테이블
    // ═══════════════════════════

    private fun renderTable(xwpf: XWPFDocument, el: Element, palette: ThemePalette) {
        // Draws a data table with column widths fitted to its content. Accepts a <table> or any
        // element containing one; without a table, nothing is drawn.
        val tableEl = if (el.tagName() == "table") el else el.selectFirst("table") ?: return
        val thead = tableEl.selectFirst("thead")
        // Without a <tbody>, rows are taken from the whole table, and rows whose parent is <thead>
        // are filtered out below.
        val tbody = tableEl.selectFirst("tbody") ?: tableEl
        // Header cells come from <th> in <thead>, or failing that from <td> in <thead>. With no
        // <thead> there is no header row, even if the first row uses <th>.
        val headerCells = thead?.select("th")?.takeIf { it.isNotEmpty() }
            ?: thead?.select("td")

        val dataRows = tbody.select("tr").filter { it.parent()?.tagName() != "thead" }
        // The column count is the widest of the header and all data rows; shorter rows leave their
        // extra cells empty.
        val colCount = maxOf(headerCells?.size ?: 0, dataRows.maxOfOrNull { it.select("td,th").size } ?: 0)
        if (colCount == 0) return
        val totalRows = (if (headerCells != null) 1 else 0) + dataRows.size
        if (totalRows == 0) return

        // 1. 컬럼 너비 계산 — CJK 2배 가중치 + 최소 너비 보장
        val maxWidth = BODY_W // 콘텐츠 영역 너비 (twips)
        // The minimum column width is a third of an equal share. Example: with 4 columns, each
        // column gets at least 9026 / 12 = 752 twips.
        val minColWidth = maxWidth / (colCount * 3) // 최소 폭
        val rawLens = (0 until colCount).map { ci ->
            val hLen = headerCells?.getOrNull(ci)?.text()?.sumOf { if (it.code > 0x2E80) 2.0 else 1.0 } ?: 0.0
            // Text length is weighted: characters above 0x2E80 count 2 and others count 1. Each
            // column takes its longest header or cell length, clamped to 4..40. So a column
            // holding only "ID" counts as 4, and one holding a 60-character note counts as 40.
            val dLen = dataRows.maxOfOrNull { row ->
                row.select("td,th").getOrNull(ci)?.text()?.sumOf { if (it.code > 0x2E80) 2.0 else 1.0 } ?: 0.0
            } ?: 0.0
            maxOf(hLen, dLen, 4.0).coerceAtMost(40.0)
        }
        val rawTotal = rawLens.sum()
        // Each raw share is proportional to its length and raised to the minimum. Raising can push
        // the sum past the body width, which the next step scales back.
        val raw = rawLens.map { maxOf((it / rawTotal * maxWidth).toInt(), minColWidth) }
        // 합이 maxWidth가 되도록 비율 재조정, 나머지는 마지막 컬럼에 더함
        val widths = raw.map { it * maxWidth / raw.sum() }.toMutableList()
        // Integer division leaves the scaled sum short, and the remainder goes to the last column.
        // Example with two columns of lengths 4 and 20: raw shares are 1504 (held at the minimum)
        // and 7521, summing to 9025. Scaling keeps 1504 and 7521, and the last column gets the
        // missing 1, giving 7522 and a total of 9026.
        widths[widths.lastIndex] = widths.last() + (maxWidth - widths.sum())

        // 2. 테이블 생성
        val table = xwpf.createTable(totalRows, colCount)
        removeTableBorders(table)
        tableColumns(table, widths)

        val lc = lineColor(palette)
        // removeTableBorders already created the border element with all six edges, so these edges
        // exist. The result is an outer box, thin horizontal rules and no vertical lines. Border
        // sizes are in eighths of a point.
        val bs = table.ctTbl.tblPr.tblBorders
        setBorder(bs.top, Bd(6, lc))
        setBorder(bs.bottom, Bd(6, lc))
        setBorder(bs.left, Bd(6, lc))
        setBorder(bs.right, Bd(6, lc))
        setBorder(bs.insideH, Bd(4, lc))
        setBorder(bs.insideV, null)

        var rowIdx = 0

        // 3. 헤더 행
        if (headerCells != null) {
            val hRow = table.getRow(rowIdx++)
            // The header row repeats at the top of each page the table spans, and no row may split
            // across pages.
            hRow.setRepeatHeader(true)
            noSplit(hRow)
            for (ci in 0 until colCount) {
                val tc = hRow.getCell(ci)
                tc.setText("") // 스타일 적용 전 초기화
                tc.setColor(headFill(palette))
                cellMargins(tc, 110, 200, 110, 200) // 헤더 행간 compact
                cellVAlign(tc, XWPFTableCell.XWPFVertAlign.CENTER)
                // Header cells beyond the ones given stay empty but still get the header fill.
                headerCells.getOrNull(ci)?.let { cell ->
                    val run = tc.paragraphs.first().createRun()
                    run.setText(cell.text())
                    run.setBold(true); run.setFontSize(8)
                    run.setColor(palette.textSecondary)
                    run.setFontFamily("맑은 고딕")
                    run.setCharacterSpacing(10) // 0.5pt 자간
                }
                tightParas(tc) // 헤더 셀 단락 간격 compact
            }
        }

        // 4. 데이터 행
        for (dataRow in dataRows) {
            // Cells are placed into columns by their position in the row.
            val cells = dataRow.select("td,th")
            val tRow = table.getRow(rowIdx++)
            noSplit(tRow)
            for (ci in 0 until colCount) {
                val tc = tRow.getCell(ci)
                tc.setText("") // 스타일 적용 전 기존 텍스트 초기화
                cellMargins(tc, 120, 200, 120, 200)
                cellVAlign(tc, XWPFTableCell.XWPFVertAlign.TOP)

                cells.getOrNull(ci)?.let { cell ->
                    val para = tc.paragraphs.first()
                    // Cells in the first column are rendered bold, and inline formatting inside
                    // every cell is kept.
                    renderInlineContent(para, cell, palette, ci == 0, false)
                    for (r in para.runs) {
                        // After rendering, non-superscript runs are set to 9pt. Runs without a
                        // colour of their own get textColor in the first column and textSecondary
                        // elsewhere.
                        if (r.verticalAlignment?.toString() != "superscript") {
                            r.setFontSize(9) // 본문 11 → 테이블 9pt
                            val color = r.color ?: if (ci == 0) palette.textColor else palette.textSecondary
                            r.setColor(color)
                        }
                    }
                }
                tightParas(tc)
            }
        }

        // 작은 테이블(30행 이하)은 페이지 분할 방지
        if (totalRows <= 30) {
            // For tables of 30 rows or fewer, keep-with-next is set on every paragraph except
            // those in the last row. This chains the rows together, so the whole table moves to
            // the next page instead of splitting. Larger tables may break between rows.
            for (r in table.rows.dropLast(1)) { for (c in r.tableCells) { c.paragraphs.forEach { it.setKeepNext(true) } } }
        }

        addSpacer(xwpf)
    }

    // ═══════════════════════════
    //  블록 인용 (accent 좌측 테두리)
    // ═══════════════════════════

    private fun renderQuote(xwpf: XWPFDocument, el: Element, palette: ThemePalette) {
        // Draws a quote as one full-width cell whose whole text is a single italic run, so inline
        // formatting and paragraph breaks inside the quote are flattened.
        val text = el.text().trim()
        if (text.isEmpty()) return
        val table = xwpf.createTable(1, 1)
        removeTableBorders(table)
        tableColumns(table, listOf(BODY_W))
        val cell = table.getRow(0).getCell(0)
        cell.setText("") // 스타일 적용 전 초기화
        cellBorders(cell, null, Bd(24, palette.accent), null, null) // 3pt accent
        cellMargins(cell, 120, 280, 120, 200)
        val run = cell.paragraphs.first().createRun()
        run.setText(text)
        run.setItalic(true)
        run.setFontSize(11)
        run.setColor(palette.textSecondary)
        run.setFontFamily("맑은 고딕")
        tightParas(cell) // 인용 단락 간격 compact
        addSpacer(xwpf)
    }

    /**
     * Draws the first h3 as a subheading and each <p> inside the box as a paragraph. Other content
     * of the box is not drawn, and no frame is added.
     */
    private fun renderHighlightBox(xwpf: XWPFDocument, el: Element, palette: ThemePalette) {
        el.selectFirst("h3")?.let { renderSubheading(xwpf, it, palette) }
        el.select("p").forEach { renderParagraph(xwpf, it, palette) }
    }

    /**
     * Each direct <li> becomes an indented paragraph holding the item's full text, nested lists
     * included, after a number or bullet. Numbering always starts at 1.
     */
    private fun renderList(xwpf: XWPFDocument, el: Element, palette: ThemePalette) {
        val isOrdered = el.tagName() == "ol"
        el.children().filter { it.tagName() == "li" }.forEachIndexed { idx, li ->
            val p = xwpf.createParagraph()
            p.indentationLeft = 720 // 0.5인치 들여쓰기
            p.spacingAfter = 40 // 2pt간격

            val run = p.createRun()
            val prefix = if (isOrdered) "${idx + 1}. " else "• "
            run.setText(prefix + li.text())
            run.setFontSize(11)
            run.setFontFamily("맑은 고딕")
        }
    }


    // ─── 이미지 삽입 ──────────────────────────────────────────────────────────
    private fun renderImage(xwpf: XWPFDocument, el: Element) {
        // Embeds only inline data: URIs. Any other src, such as a file path or web address, is
        // skipped with no output.
        val src = el.attr("src")
        if (!src.startsWith("data:image/")) return
        try {
            val mimeEnd = src.indexOf(";base64,")
            if (mimeEnd < 0) return
            // The MIME subtype sits between the 11-character "data:image/" prefix and ";base64,",
            // for example "png" in data:image/png;base64,... The payload starts 8 characters after
            // that marker.
            val mimeType = src.substring(11, mimeEnd)
            val base64Data = src.substring(mimeEnd + 8)
            val imageBytes = java.util.Base64.getDecoder().decode(base64Data)

            // JPEG and GIF are recognised by substring; every other subtype is declared as PNG.
            val picType = when {
                mimeType.contains("jpeg") || mimeType.contains("jpg") -> XWPFDocument.PICTURE_TYPE_JPEG
                mimeType.contains("gif") -> XWPFDocument.PICTURE_TYPE_GIF
                else -> XWPFDocument.PICTURE_TYPE_PNG
            }

            val maxWidthPx = 560
            val (widthPx, heightPx) = try {
                val img = javax.imageio.ImageIO.read(imageBytes.inputStream())
                if (img != null && img.width > 0) {
                    val w = img.width.coerceAtMost(maxWidthPx)
                    // Width is capped at 560px, and the height is scaled to keep the aspect ratio.
                    // Example: a 1200×800 image is placed at 560×373.
                    val h = (img.height.toDouble() * w / img.width).toInt()
                    w to h
                } else maxWidthPx to (maxWidthPx * 9 / 16)
            } catch (e: Exception) {
                // When the bytes cannot be read as an image, a 560×315 box is used.
                maxWidthPx to (maxWidthPx * 9 / 16)
            }

            val p = xwpf.createParagraph()
            p.alignment = ParagraphAlignment.CENTER
            p.spacingAfter = 120
            val run = p.createRun()
            // Any exception, such as bad Base64 or a rejected picture, drops the image silently
            // and the conversion carries on.
            ByteArrayInputStream(imageBytes).use { stream ->
                run.addPicture(stream, picType, "image",
                    Units.pixelToEMU(widthPx), Units.pixelToEMU(heightPx))
            }
        } catch (e: Exception) { /* 이미지 실패해도 문서 생성은 계속 */ }
    }

    // ─── 레퍼런스 (ref-item 구조 렌더 + 행간 보정) ────────────────────────────
    private fun renderReferences(xwpf: XWPFDocument, el: Element, p: ThemePalette) {
        // The references heading copies the section title style: an accent rule run followed by
        // the bold title.
        el.selectFirst("h2, .a-h2")?.let { h ->
            val par = xwpf.createParagraph().apply {
                setSpacingBefore(120)
                spacingAfter = 200
                isKeepNext = true
            }
            par.createRun().apply {
                setText("━  "); color = p.accent; fontSize = 14; fontFamily = "맑은 고딕"
            }
            par.createRun().apply {
                setText(h.text()); isBold = true; fontSize = 14; color = p.accent; fontFamily = "맑은 고딕"
            }
        }

        // Without .ref-item entries, the element's direct children other than h2 are drawn through
        // renderElement.
        val items = el.select(".ref-item")
        if (items.isEmpty()) {
            el.children().filter { it.tagName() !in setOf("h2") }.forEach { renderElement(xwpf, it, p) }
            return
        }

        items.forEach { item ->
            val num = item.selectFirst(".ref-num")?.text()?.trim().orEmpty()
            val title = item.selectFirst(".ref-title")?.text()?.trim().orEmpty()
            val meta = item.selectFirst(".ref-meta")
            val linkEl = item.selectFirst("a[href]")

            val par = xwpf.createParagraph().apply {
                // A 520-twip hanging indent puts the number at the margin. The tab after the
                // number moves the title, and wrapped lines, to 520 twips.
                indentationLeft = 520
                setIndentationHanging(520)
                setSpacingBefore(0)
                spacingAfter = 140
                setSpacingBetween(1.15)
                val pPr = this.ctp.pPr ?: this.ctp.addNewPPr()
                // keepLines keeps each reference on a single page.
                if (pPr.keepLines == null) pPr.addNewKeepLines()
            }
            par.createRun().apply {
                // Items without a .ref-num are marked with a bullet instead of a bracketed number
                // such as "[3]".
                setText(if (num.isNotEmpty()) "[$num]" else "•")
                isBold = true; fontSize = 9; color = p.accent; fontFamily = "맑은 고딕"
                addTab()
            }
            par.createRun().apply {
                setText(title); isBold = true; fontSize = 10; color = p.textColor; fontFamily = "맑은 고딕"
            }
            if (meta != null && meta.text().isNotBlank()) {
                par.createRun().addBreak()
                // The run count taken before rendering marks where the meta runs begin. Only those
                // runs are shrunk to 8pt, and they get the secondary colour when they have none.
                val before = par.runs.size
                renderInlineContent(par, meta, p, bold = false, italic = false)
                par.runs.drop(before).forEach {
                    it.fontSize = 8
                    if (it.color == null) it.color = p.textSecondary
                }
            }
            val href = linkEl?.attr("href")?.trim().orEmpty()
            // Only hrefs starting with http get a link line. The link target is the raw href,
            // while the shown text is decoded.
            if (href.startsWith("http")) {
                par.createRun().addBreak()
                val decoded = runCatching {
                    // Plus signs are escaped to %2B before decoding, because URLDecoder would turn
                    // a literal + into a space. Malformed escapes make the call fail and the raw
                    // href is used instead.
                    java.net.URLDecoder.decode(href.replace("+", "%2B"), "UTF-8")
                }.getOrDefault(href)
                // Long URLs are shown as their first 70 and last 20 characters around an ellipsis,
                // so a 150-character URL displays as 91 characters.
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
        // The document's footer text is drawn as the last body paragraph, separate from the
        // page-number footer.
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
        xwpf: XWPFDocument, capture: PdfRenderer.ElementCapture,
    ): Boolean {
        // Places a captured PNG, scaled down so it is at most 520px wide. Returns false on any
        // exception so the caller can draw its fallback. Example: a 1040×600 capture becomes
        // 520×300.
        return try {
            val maxWidth = 520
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
        // An empty paragraph with 2pt after it, used to end most block renderers and to separate
        // consecutive tables.
        val p = xwpf.createParagraph()
        p.spacingAfter = 40
    }

    /** 두 16진 RGB 색을 채널별로 t 비율만큼 섞는다. */
    private fun blend(a: String, b: String, t: Double): String {
        // Each channel is parsed from two hex digits, mixed linearly, clamped and written back as
        // lower-case hex. Example: lineColor for paper mixes F5F2ED with 5A5650 at 0.30. The red
        // channel is 245 × 0.7 + 90 × 0.3 = 198.5, truncated to 198, and the full result is
        // "c6c3bd". Inputs must be six hex digits with no leading #.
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

    /**
     * A null spec becomes NIL, which draws no line on that edge. Otherwise the edge is a single
     * line, bd.sz eighths of a point wide, in bd.color, with no spacing.
     */
    private fun setBorder(border: CTBorder, bd: Bd?) {
        if (bd == null) { border.`val` = STBorder.NIL; return }
        border.`val` = STBorder.SINGLE
        border.sz = BigInteger.valueOf(bd.sz.toLong())
        border.space = BigInteger.ZERO
        border.color = bd.color
    }

    private fun cellBorders(
        cell: XWPFTableCell,
        top: Bd?, left: Bd?,
        bottom: Bd?, right: Bd?,
    ) {
        // Existing cell properties and border elements are reused when present, so calling this
        // again on the same cell overwrites the edges instead of adding duplicates.
        val tcPr = cell.ctTc.tcPr ?: cell.ctTc.addNewTcPr()
        val bs = tcPr.tcBorders ?: tcPr.addNewTcBorders()
        setBorder(bs.top ?: bs.addNewTop(), top)
        setBorder(bs.left ?: bs.addNewLeft(), left)
        setBorder(bs.bottom ?: bs.addNewBottom(), bottom)
        setBorder(bs.right ?: bs.addNewRight(), right)
    }

    private fun cellMargins(cell: XWPFTableCell, t: Int, l: Int, b: Int, r: Int) {
        // Margins are written in dxa, which are twentieths of a point, in the argument order top,
        // left, bottom, right. Example: cellMargins(cell, 120, 280, 120, 200) gives 6pt above and
        // below, 14pt on the left and 10pt on the right.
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

    /**
     * Switches the table to fixed layout, sets the table width to the sum of widths, rebuilds the
     * column grid and sets each cell's width. Cells beyond the length of the width list keep
     * whatever width they had.
     */
    private fun tableColumns(table: XWPFTable, widths: List<Int>) {
        val tblPr = table.ctTbl.tblPr ?: table.ctTbl.addNewTblPr()
        (tblPr.tblLayout ?: tblPr.addNewTblLayout()).setType(STTblLayoutType.FIXED)
        (tblPr.tblW ?: tblPr.addNewTblW()).apply {
            w = BigInteger.valueOf(widths.sum().toLong())
            type = STTblWidth.DXA
        }
        val grid = table.ctTbl.tblGrid ?: table.ctTbl.addNewTblGrid()
        // Old grid columns are removed first, so the grid ends up with exactly widths.size
        // columns.
        while (grid.sizeOfGridColArray() > 0) grid.removeGridCol(0)
        widths.forEach { it ->
            grid.addNewGridCol().w = BigInteger.valueOf(it.toLong())
        }
        // Cell widths are written only to rows that already exist, so all rows must be created
        // before this is called.
        for (row in table.rows) {
            row.tableCells.forEachIndexed { i, c ->
                if (i < widths.size) {
                    val tcPr = c.ctTc.tcPr ?: c.ctTc.addNewTcPr()
                    (tcPr.tcW ?: tcPr.addNewTcW()).apply {
                        w = BigInteger.valueOf(widths[i].toLong())
                        type = STTblWidth.DXA
                    }
                }
            }
        }
    }

    /**
     * Sets each paragraph in the cell to zero space before, the given space after and 1.2 line
     * spacing, then trims each paragraph's leading whitespace.
     */
    private fun tightParas(cell: XWPFTableCell, after: Int = 0) {
        for (p in cell.paragraphs) {
            // Paragraphs with a hanging indent, such as card list items, are skipped so their own
            // spacing and line height survive.
            if (p.indentationHanging > 0) continue
            p.setSpacingBefore(0)
            p.setSpacingAfter(after)
            p.setSpacingBetween(1.2)
        }
        for (p in cell.paragraphs) trimLead(p)
    }

    /**
     * Trims leading whitespace from the first run that has text. Later runs and trailing
     * whitespace are untouched, and a first run that is all whitespace becomes empty.
     */
    private fun trimLead(p: XWPFParagraph) {
        val run = p.runs.firstOrNull { !it.text().isNullOrEmpty() } ?: return
        val t = run.text()
        val tt = t.trimStart()
        if (tt != t) run.setText(tt, 0)
    }

    /**
     * Marks the row so Word does not split it across pages.
     */
    private fun noSplit(row: XWPFTableRow) { row.isCantSplitRow = true }

    /**
     * Builds a one-row borderless table of n cards separated by fixed 280-twip gap columns, and
     * returns only the card cells. Example: n = 3 gives five columns of 2822, 280, 2822, 280 and
     * 2822 twips, 9026 in all. With n = 4 the cards are 2046 twips each, and integer division
     * leaves 2 twips unused.
     */
    private fun cardRow(xwpf: XWPFDocument, n: Int): List<XWPFTableCell> {
        val gap = 280
        val cols = n * 2 - 1
        val t = xwpf.createTable(1, cols)
        removeTableBorders(t)
        val totalW = (BODY_W - gap * (n - 1))
        val w = totalW / n
        val wList = listOf<Int>().toMutableList()
        for (i in 0 until cols) { wList.add(if (i % 2 == 0) w else gap) }
        tableColumns(t, wList)
        noSplit(t.getRow(0))
        val all = t.getRow(0).tableCells
        all.forEachIndexed { i, c ->
            c.setText("")
            // Gap cells have all four edges cleared, so no border shows in the space between two
            // cards.
            if (i % 2 == 1) cellBorders(c, null, null, null, null)
        }
        // Only the even-indexed cells are returned, so index i in the result is card i.
        return all.filterIndexed { i, _ -> i % 2 == 0 }
    }

    /**
     * Fills a card cell with the card colour and draws thin line-colour edges on all sides. When
     * topAccent is given, the top edge is instead 3pt in that colour.
     */
    private fun styleCard(cell: XWPFTableCell, palette: ThemePalette, topAccent: String?) {
        val lc = lineColor(palette)
        cell.color = cardFill(palette)
        cellBorders(
            cell,
            if (topAccent != null) Bd(24, topAccent) else Bd(4, lc),
            Bd(4, lc),
            Bd(4, lc),
            Bd(4, lc)
        )
        cellMargins(cell, 200, 240, 200, 240)
    }

    /**
     * Adds a fresh border element with all six edges set to none. renderTable, which later
     * restyles individual edges, depends on those edges existing.
     */
    private fun removeTableBorders(table: XWPFTable) {
        val tblPr = table.ctTbl.tblPr ?: table.ctTbl.addNewTblPr()
        val borders = tblPr.addNewTblBorders()
        borders.addNewTop().setVal(STBorder.NONE)
        borders.addNewBottom().setVal(STBorder.NONE)
        borders.addNewLeft().setVal(STBorder.NONE)
        borders.addNewRight().setVal(STBorder.NONE)
        borders.addNewInsideH().setVal(STBorder.NONE)
        borders.addNewInsideV().setVal(STBorder.NONE)
    }

    /**
     * Named card variants get fixed colours; m-card-accent and any other card use the palette
     * accent.
     */
    private fun resolveCardColor(card: Element, palette: ThemePalette): String = when {
        card.hasClass("m-card-green") -> "185632"
        card.hasClass("m-card-red") -> "922222"
        card.hasClass("m-card-purple") -> "42298A"
        card.hasClass("m-card-amber") -> "90620A"
        card.hasClass("m-card-pink") -> "882D62"
        card.hasClass("m-card-accent") -> palette.accent
        else -> palette.accent
    }

    /**
     * Splits one line of code into coloured tokens in a single left-to-right scan. Characters that
     * start no token collect in sb and are flushed as NORMAL before each new token. Example: int x
     * = "a"; yields KEYWORD int, NORMAL " ", NORMAL x, NORMAL " = ", STRING "a" including its
     * quotes, and NORMAL ;. Each line is tokenized on its own.
     */
    private fun tokenizeLine(line: String, lang: String?): List<CodeToken> {
        val tokens = mutableListOf<CodeToken>()
        val kw = when (lang) {
            "c", "cpp", "c++", "cxx", "h", "hpp" -> KEYWORDS_C
            "python", "py" -> KEYWORDS_PY
            "javascript", "js", "typescript", "ts", "jsx", "tsx" -> KEYWORDS_JS
            "bash", "sh", "shell", "zsh" -> KEYWORDS_BASH
            "cmake" -> KEYWORDS_CMAKE
            else -> KEYWORDS_C + KEYWORDS_PY + KEYWORDS_JS
        }

        val trimmed = line.trimStart()
        // A line whose trimmed start is // or # becomes one COMMENT token. # is exempt only when
        // lang is exactly "cpp", which lets such lines reach the preprocessor branch.
        if (trimmed.startsWith("//") || (trimmed.startsWith("#") && lang != "cpp")) {
            tokens.add(CodeToken(line, TokenType.COMMENT))
            return tokens
        }
        if (trimmed.startsWith("/*")) {
            tokens.add(CodeToken(line, TokenType.COMMENT))
            return tokens
        }

        var i = 0
        val sb = StringBuilder()
        while (i < line.length) {
            val ch = line[i]
            // A // later in the line turns the rest of the line into a comment.
            if (ch == '/' && i + 1 < line.length && line[i + 1] == '/') {
                if (sb.isNotEmpty()) { tokens.add(CodeToken(sb.toString(), TokenType.NORMAL)); sb.clear() }
                tokens.add(CodeToken(line.substring(i), TokenType.COMMENT))
                break
            }
            // A string runs to the matching quote, and a backslash skips the next character, so
            // "a\"b" stays one token. An unclosed string runs to the end of the line.
            if (ch == '"' || ch == '\'') {
                if (sb.isNotEmpty()) { tokens.add(CodeToken(sb.toString(), TokenType.NORMAL)); sb.clear() }
                val quote = ch; val start = i; i++
                while (i < line.length && line[i] != quote) { if (line[i] == '\\' && i + 1 < line.length) i++; i++ }
                // The scan steps past the closing quote only when one was found.
                if (i < line.length) i++
                tokens.add(CodeToken(line.substring(start, i), TokenType.STRING))
                continue
            }
            // In C-family blocks, a # on a line that begins with # turns the rest of the line into
            // a PREPROCESSOR token.
            if (ch == '#' && (lang == "c" || lang == "cpp" || lang == "c++" || lang == "cxx") && trimmed.startsWith("#")) {
                if (sb.isNotEmpty()) { tokens.add(CodeToken(sb.toString(), TokenType.NORMAL)); sb.clear() }
                tokens.add(CodeToken(line.substring(i), TokenType.PREPROCESSOR))
                break
            }
            // Identifiers take letters, digits and underscores, and become KEYWORD only on an
            // exact match in the chosen set.
            if (ch.isLetter() || ch == '_') {
                if (sb.isNotEmpty()) { tokens.add(CodeToken(sb.toString(), TokenType.NORMAL)); sb.clear() }
                val start = i
                while (i < line.length && (line[i].isLetterOrDigit() || line[i] == '_')) i++
                val word = line.substring(start, i)
                if (kw.contains(word)) tokens.add(CodeToken(word, TokenType.KEYWORD))
                else tokens.add(CodeToken(word, TokenType.NORMAL))
                continue
            }
            // A number starts at a digit not preceded by a letter or digit, and absorbs digits,
            // dots, x and f. So 0x1f, 3.14f and 1.2.3 each form one NUMBER token, while 0xAB
            // becomes NUMBER 0x followed by NORMAL AB.
            if (ch.isDigit() && (i == 0 || !line[i - 1].isLetterOrDigit())) {
                if (sb.isNotEmpty()) { tokens.add(CodeToken(sb.toString(), TokenType.NORMAL)); sb.clear() }
                val start = i
                while (i < line.length && (line[i].isDigit() || line[i] == '.' || line[i] == 'x' || line[i] == 'f')) i++
                tokens.add(CodeToken(line.substring(start, i), TokenType.NUMBER))
                continue
            }
            sb.append(ch)
            i++
        }
        // Whatever text remains after the scan is flushed as NORMAL.
        if (sb.isNotEmpty()) tokens.add(CodeToken(sb.toString(), TokenType.NORMAL))
        return tokens
    }

    /**
     * Token colours are fixed whatever the theme; only NORMAL text follows the palette.
     */
    private fun tokenColor(type: TokenType, palette: ThemePalette): String = when (type) {
        TokenType.KEYWORD -> "0033B3"
        TokenType.STRING -> "067D17"
        TokenType.NUMBER -> "1750EB"
        TokenType.COMMENT -> "8C8C8C"
        TokenType.PREPROCESSOR -> "9E5816"
        TokenType.NORMAL -> palette.textColor
    }


    // ══════════════════════════════════════════════════════════════════
    //  코드 블록 렌더링 (색상 코드 + 줄번호 + 캡처 이미지)
    // ══════════════════════════════════════════════════════════════════

    private fun renderCodeBlock(xwpf: XWPFDocument, el: Element, palette: ThemePalette) {
        // 캡처된 PNG 가 충분히 크면 이미지로 우선 삽입
        val pIdx = preIndex++
        val preCaptures = elementCaptures["pre"]
        // Each <pre> takes the next slot under the "pre" capture key, counted in document order,
        // whether or not a capture exists for it.
        val preCap = preCaptures?.getOrNull(pIdx)

        // A capture of 2000 bytes or fewer is passed over, as is one whose insertion fails; both
        // fall through to the coloured table.
        if (preCap != null && preCap.png.size > 2000) {
            if (insertCapturedImage(xwpf, preCap)) return
        }

        // 콘텐츠 추출
        val codeEl = el.selectFirst("code") ?: el
        // The language comes from data-lang, or else from a class attribute starting with
        // language-, using everything after that prefix. With neither, it is null, and the keyword
        // set falls back to the C, Python and JS union.
        val lang = codeEl.attr("data-lang").ifBlank {
            val cls = codeEl.className()
            if (cls.startsWith("language-")) cls.removePrefix("language-") else null
        }
        // wholeText keeps the source's newlines and indentation, which text() would collapse.
        val rawText = codeEl.wholeText()
        val lines = rawText.lines().toMutableList()
        // Blank lines are stripped only at the start and end. A block made only of blank lines
        // draws nothing, not even the language label.
        while (lines.isNotEmpty() && lines.first().isBlank()) lines.removeFirst()
        while (lines.isNotEmpty() && lines.last().isBlank()) lines.removeLast()
        if (lines.isEmpty()) return

        val codeFontSize = 9
        val lnFontSize = 8

        // 언어 라벨
        if (lang != null) {
            val labelP = xwpf.createParagraph()
            labelP.spacingBefore = 120
            labelP.spacingAfter = 0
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
        // One row holds a line-number gutter cell and a code cell, with light outer borders and a
        // faint vertical divider between them.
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
        lnCell.text = ""
        lnCell.setColor("F0EDE8")
        val lnPr = lnCell.ctTc.tcPr ?: lnCell.ctTc.addNewTcPr()
        // The gutter cell is given a 550-twip width; the code cell gets no width of its own.
        lnPr.addNewTcW().apply { w = BigInteger.valueOf(550) }
        val lnMar = lnPr.addNewTcMar()
        lnMar.addNewTop().apply { w = BigInteger.valueOf(60) }
        lnMar.addNewRight().apply { w = BigInteger.valueOf(80) }
        lnMar.addNewLeft().apply { w = BigInteger.valueOf(60) }

        val codeCell = table.getRow(0).getCell(1)
        codeCell.text = ""
        codeCell.setColor(palette.surfaceBg)
        val codePr = codeCell.ctTc.tcPr ?: codeCell.ctTc.addNewTcPr()
        val codeMar = codePr.addNewTcMar()
        codeMar.addNewTop().apply { w = BigInteger.valueOf(60) }
        codeMar.addNewLeft().apply { w = BigInteger.valueOf(120) }
        codeMar.addNewRight().apply { w = BigInteger.valueOf(80) }

        // 줄번호
        lines.forEachIndexed { index, _ ->
            val lnPara: XWPFParagraph = if (index == 0) lnCell.paragraphs.first() else lnCell.addParagraph()
            // Each source line gets one right-aligned number paragraph in the gutter and one
            // paragraph in the code cell, both with zero spacing, so number n sits level with line
            // n.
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

            // A blank line still gets a single-space run in the code font, so its paragraph has
            // content.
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
                // Keywords are bolded as well as coloured.
                if (token.type == TokenType.KEYWORD) run.isBold = true
            }
        }

        addSpacer(xwpf)
    }

    // ══════════════════════════════════════════════════════════════════
    //  2단 컬럼 렌더링
    // ══════════════════════════════════════════════════════════════════

    private fun renderTwoCol(xwpf: XWPFDocument, el: Element, palette: ThemePalette) {
        // Draws a two-column block as stacked content, the first child and then the second;
        // children after the second are not drawn. With fewer than two children, the block is
        // treated as a plain container.
        val children = el.children()
        if (children.size < 2) {
            renderChildren(xwpf, el, palette)
            return
        }

        val left = children[0]
        val right = children[1]

        // ── 좌측 블록 (카드/테이블 등) — 독립 렌더링 ──
        if (isBlockElement(left)) {
            // A child with a component class is drawn as that component; otherwise only its
            // children are drawn.
            renderElement(xwpf, left, palette)
        } else {
            renderChildren(xwpf, left, palette)
        }

        // ── 우측 블록 — 구조적 요소 포함 여부에 따라 분기 ──
        if (isBlockElement(right)) {
            // A right child holding cards, callouts, KPIs, tables, charts, images or figures
            // anywhere inside is walked child by child. A text-only right child is gathered into
            // one shaded cell.
            renderElement(xwpf, right, palette)
        } else {
            // 자식 중 테이블/차트/카드 등 구조적 블록이 있는지 확인
            val hasStructuredContent = right.select(
                ".m-card, .m-callout, .m-kpi, .m-kpi-card, table, .m-table-wrap, canvas[data-chart], img, figure"
            ).isNotEmpty()

            if (hasStructuredContent) {
                // 구조적 컨텐츠 → 자식별 독립 렌더링
                renderChildren(xwpf, right, palette)
            } else {
                // 텍스트만 있는 우측 컬럼 → 단일 셀 테이블로 감싸기
                val rightText = right.text().trim()
                if (rightText.isNotEmpty()) {
                    // The shaded cell keeps its default empty first paragraph, and each piece of
                    // text is appended after it with addParagraph.
                    val table = xwpf.createTable(1, 1)
                    table.setWidth("100%")
                    removeTableBorders(table)
                    val cell = table.getRow(0).getCell(0)
                    cell.text = ""
                    cell.setColor(palette.surfaceBg)
                    val cellPr = cell.ctTc.tcPr ?: cell.ctTc.addNewTcPr()
                    val cellMar = cellPr.addNewTcMar()
                    cellMar.addNewTop().apply { w = BigInteger.valueOf(120) }
                    cellMar.addNewBottom().apply { w = BigInteger.valueOf(120) }
                    cellMar.addNewLeft().apply { w = BigInteger.valueOf(180) }
                    cellMar.addNewRight().apply { w = BigInteger.valueOf(180) }

                    // Only the right column's direct children become paragraphs: eyebrows, h3 and
                    // h4 titles, list items, and other children as plain text with their inline
                    // formatting dropped.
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
                                // Only direct items are listed; a nested list's text stays in its
                                // parent item's line.
                                val items = child.children().filter { it.tagName() == "li" }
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


    // ========================================================================
    // Timeline: m-timeline-item / o-tl-item → Word Table
    // ========================================================================

    private fun renderTimeline(xwpf: XWPFDocument, el: Element, palette: ThemePalette) {
        // Try both class systems
        val items = el.select(".m-timeline-item, .o-tl-item")
        // Each timeline item becomes its own two-cell table with a numbered accent marker and a
        // content cell. Without any items, the element is treated as a plain container.
        if (items.isEmpty()) { renderChildren(xwpf, el, palette); return }

        // Markers count from 1 in item order.
        items.forEachIndexed { idx, item ->
            // 2-col table: marker | content
            val table = xwpf.createTable(1, 2)
            table.setWidth("100%")
            removeTableBorders(table)

            // Marker cell — colored background (fixed small width)
            val markerCell = table.getRow(0).getCell(0)
            markerCell.setText("")
            markerCell.color = palette.accent
            val markerCpr = markerCell.ctTc.tcPr ?: markerCell.ctTc.addNewTcPr()
            // The marker cell is given a 600-twip width; the content cell has no width of its own.
            markerCpr.addNewTcW().apply { w = BigInteger.valueOf(600) }
            val markerPara = markerCell.paragraphs.first()
            markerPara.alignment = ParagraphAlignment.CENTER
            val markerRun = markerPara.createRun()
            markerRun.setText("${idx + 1}")
            markerRun.isBold = true
            markerRun.fontSize = 12; markerRun.color = "FFFFFF"
            markerRun.fontFamily = "\ub9d1\uc740 \uace0\ub515"

            // Content cell (remaining width)
            val contentCell = table.getRow(0).getCell(1)
            contentCell.setText("")
            contentCell.color = palette.surfaceBg
            val contentCpr = contentCell.ctTc.tcPr ?: contentCell.ctTc.addNewTcPr()
            contentCpr.addNewTcMar().apply {
                addNewTop().apply { w = BigInteger.valueOf(80) }
                addNewBottom().apply { w = BigInteger.valueOf(80) }
                addNewLeft().apply { w = BigInteger.valueOf(160) }
                addNewRight().apply { w = BigInteger.valueOf(160) }
            }

            // Content is read from the item's body element when it has one, and otherwise from the
            // whole item.
            val contentDiv = item.selectFirst(".m-timeline-body, .o-tl-content") ?: item
            contentDiv.selectFirst("h3, h4")?.let { title ->
                val tp = contentCell.paragraphs.first()
                tp.spacingAfter = 40
                val runTitle = tp.createRun()
                runTitle.setText(title.text())
                runTitle.isBold = true; runTitle.fontSize = 11
                runTitle.color = palette.accent; runTitle.fontFamily = "\ub9d1\uc740 \uace0\ub515"
            }
            // The first h3 or h4 goes into the content cell's initial paragraph. Each <p> anywhere
            // in the content, and then each outermost list's items, get new paragraphs after it,
            // so paragraphs come before lists whatever their HTML order.
            contentDiv.select("p").forEach { p ->
                val pp = contentCell.addParagraph()
                pp.spacingAfter = 40
                val rp = pp.createRun()
                rp.setText(p.text())
                rp.fontSize = 10; rp.color = palette.textSecondary; rp.fontFamily = "\ub9d1\uc740 \uace0\ub515"
            }
            // Render ul/ol within timeline content
            contentDiv.select("ul, ol").filter { l -> l.parents().takeWhile { it !== contentDiv }.none { it.tagName() == "ul" || it.tagName() == "ol" } }.forEach { list ->
                val ordered = list.tagName() == "ol"
                // List items are flattened to their text, with a number or bullet prefix.
                list.children().filter { it.tagName() == "li" }.forEachIndexed { i, li ->
                    val lp = contentCell.addParagraph()
                    lp.spacingAfter = 20
                    val lr = lp.createRun()
                    val prefix = if (ordered) "${i + 1}. " else "\u2022 "
                    lr.setText(prefix + li.text())
                    lr.fontSize = 10; lr.color = palette.textSecondary; lr.fontFamily = "\ub9d1\uc740 \uace0\ub515"
                }
            }
        }
        addSpacer(xwpf)
    }

    // ========================================================================
    // Chart → Word Table (fallback — prefer image via insertCapturedImage)
    // ========================================================================

    private fun renderChartAsTable(xwpf: XWPFDocument, el: Element, palette: ThemePalette) {
        // DOM 순서 기반 매칭
        val domIdx = chartDomIndex[el] ?: chartIndex
        // The capture number comes from the identity map built in convert; the counter serves only
        // a canvas missing from that map. chartIndex advances on every call either way.
        chartIndex++
        val chartCaptures = elementCaptures["canvas[data-chart]"]
        // Captures are matched by their index field, not by their position in the list.
        val capture = chartCaptures?.firstOrNull { it.index == domIdx }
        // Captures of 2000 bytes or fewer, and failed insertions, fall back to the data table.
        if (capture != null && capture.png.size > 2000) {
            if (insertCapturedImage(xwpf, capture)) return
        }

        // Fallback: hand-rendered table
        val chartJson = el.attr("data-chart")
        if (chartJson.isBlank()) return

        try {
            // Parse errors and unexpected JSON shapes, such as a label that is not a primitive,
            // throw into the catch below, and the rest of the chart is skipped.
            val json = Json.parseToJsonElement(chartJson).jsonObject
            // data.labels / data.datasets 또는 최상위 labels / datasets 모두 지원
            val cd = json["data"]?.jsonObject
            // Labels and datasets are read from data.labels and data.datasets, or else from
            // top-level labels and datasets. A missing datasets array ends the method with no
            // output.
            val labels = (cd?.get("labels") ?: json["labels"])?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
            val datasets = (cd?.get("datasets") ?: json["datasets"])?.let { it.jsonArray } ?: return

            val numCols = 1 + datasets.size
            val numRows = 1 + labels.size // header + data rows

            // Without labels or datasets nothing is drawn; this check runs before any paragraph is
            // created.
            if (labels.isEmpty() || datasets.isEmpty()) return

            // The chart type is shown upper-cased in brackets above the table, so "bar" gives
            // [BAR]; without a type it reads [CHART].
            val shortType = json["type"]?.jsonPrimitive?.contentOrNull ?: "chart"

            // Chart label
            val labelP = xwpf.createParagraph()
            labelP.setSpacingBefore(120)
            labelP.spacingAfter = 40
            labelP.setKeepNext(true) // 라벨을 테이블과 같은 페이지에 유지
            val lRun = labelP.createRun()
            lRun.setText("[${shortType.uppercase()}]")
            lRun.fontSize = 9; lRun.isBold = true; lRun.color = palette.textSecondary; lRun.fontFamily = "\ub9d1\uc740 \uace0\ub515"

            // accent 색상을 연하게 변환 (15% opacity 근사)
            val aR = palette.accent.substring(0, 2).toInt(16)
            val aG = palette.accent.substring(2, 4).toInt(16)
            val aB = palette.accent.substring(4, 6).toInt(16)
            // Each channel becomes channel × 0.15 + 195.5, truncated and written as upper-case
            // hex. Example: an accent red of 1B (27) gives 27 × 0.15 + 195.5 = 199.55, which is
            // C7. Results range from C3 for 0 to E9 for 255.
            val pastelBg = String.format("%02X%02X%02X",
                (aR * 0.15 + 195.5).toInt(),
                (aG * 0.15 + 195.5).toInt(),
                (aB * 0.15 + 195.5).toInt())

            // One header row plus one row per label, and one label column plus one column per
            // dataset. Example: 3 labels and 2 datasets give a 4×3 table.
            val table = xwpf.createTable(numRows, numCols)
            table.setWidth("100%")

            // Header row — accent color tint
            val headerRow = table.getRow(0)
            headerRow.getCell(0).let { it.setText(""); it.color = pastelBg }
            datasets.forEachIndexed { di, ds ->
                val dsObj = ds.jsonObject
                // Datasets without a label are headed "Series 1", "Series 2" and so on, by
                // position.
                val dsLabel = dsObj["label"]?.jsonPrimitive?.contentOrNull ?: "Series ${di + 1}"
                headerRow.getCell(di + 1).let {
                    it.setText(""); it.color = pastelBg
                    val p = it.paragraphs.first()
                    p.alignment = ParagraphAlignment.CENTER
                    val r = p.createRun()
                    r.setText(dsLabel); r.isBold = true; r.fontSize = 10
                    r.fontFamily = "\ub9d1\uc740 \uace0\ub515"
                }
            }

            // Data rows
            labels.forEachIndexed { li, label ->
                val row = table.getRow(1 + li)
                row.getCell(0).let {
                    it.setText("")
                    val p = it.paragraphs.first()
                    val r = p.createRun()
                    r.setText(label); r.fontSize = 10; r.fontFamily = "\ub9d1\uc740 \uace0\ub515"
                }
                datasets.forEachIndexed { di, ds ->
                    val dsObj = ds.jsonObject
                    // Values come from the dataset's data array, or else its values array. A
                    // missing array, or a label index past the array's end, leaves the value
                    // empty.
                    val values = (dsObj["data"] ?: dsObj["values"])?.jsonArray
                    // 단위 접미사
                    val suffix = dsObj["unit"]?.jsonPrimitive?.contentOrNull ?: ""
                    val rawVal = values?.getOrNull(li)?.jsonPrimitive?.contentOrNull ?: ""
                    // A unit string is appended directly, so the value 42 with unit "%" shows as
                    // "42%".
                    val displayVal = if (suffix.isNotEmpty()) "$rawVal$suffix" else rawVal
                    row.getCell(1 + di).let {
                        it.setText("")
                        val p = it.paragraphs.first()
                        p.alignment = ParagraphAlignment.CENTER
                        val r = p.createRun()
                        r.setText(displayVal)
                        r.fontSize = 10; r.fontFamily = "\ub9d1\uc740 \uace0\ub515"
                        r.color = palette.textColor
                    }
                }
            }
            addSpacer(xwpf)
        } catch (_: Exception) { /* invalid chart data — skip */ }
    }

    // ========================================================================
    // KPI paragraph helper — 첫 호출 시 빈 셀의 기본 paragraph 재사용
    // ========================================================================

    private fun kpiRowParagraph(first: Ref.BooleanRef, cell: XWPFTableCell): XWPFParagraph {
        val p = if (first.element) cell.paragraphs.first() else cell.addParagraph()
        first.element = false
        p.alignment = ParagraphAlignment.CENTER
        return p
    }

    private fun calloutParagraph(first: Ref.BooleanRef, cell: XWPFTableCell): XWPFParagraph {
        // Returns the cell's initial paragraph on the first call with a given flag, and a newly
        // appended paragraph on every later call.
        val p = if (first.element) cell.paragraphs.first() else cell.addParagraph()
        first.element = false
        return p
    }

    private fun fillCardParagraph(first: Ref.BooleanRef, cell: XWPFTableCell): XWPFParagraph {
        // Same reuse rule as calloutParagraph; fillCardWalk passes one flag per card.
        val p = if (first.element) cell.paragraphs.first() else cell.addParagraph()
        first.element = false
        return p
    }


    // ====== Data Classes ======

    data class ThemePalette(
        val accent: String,
        val accentAlt: String,
        val textColor: String,
        val textSecondary: String,
        val headerBg: String,
        val surfaceBg: String
    )

    /**
     * Border spec. sz is in eighths of a point, as OOXML expects, so 24 is 3pt and 4 is half a
     * point; color is six hex digits.
     */
    private data class Bd(val sz: Int, val color: String)

    /**
     * One coloured fragment of a code line; concatenating a line's tokens gives the line back
     * unchanged.
     */
    private data class CodeToken(val text: String, val type: TokenType)

    /**
     * Token kinds, each mapped to a colour by tokenColor.
     */
    private enum class TokenType {
        NORMAL, KEYWORD, COMMENT, STRING, NUMBER, PREPROCESSOR
    }

    /**
     * Walks the card's children depth-first and turns each recognised piece into paragraphs in one
     * cell. Plain containers are recursed into, and leaf elements with text become plain 10pt
     * paragraphs. The first matching branch wins, so an element that is both an h3 and an .a-stat
     * is drawn as a heading.
     */
    private fun fillCardWalk(
        first: Ref.BooleanRef, cell: XWPFTableCell, cardAccent: String,
        palette: ThemePalette, root: Element
    ) {
        for (child in root.children()) {
            val cls = child.classNames()
            val tag = child.tagName()

            when {
                // Eyebrow
                cls.contains("a-eyebrow") -> {
                    // Card eyebrows take the card accent rather than the palette accent.
                    val p = fillCardParagraph(first, cell)
                    p.spacingAfter = 20
                    val r = p.createRun()
                    r.setText(child.text().uppercase())
                    r.fontSize = 8
                    r.isBold = true
                    r.color = cardAccent
                    r.fontFamily = "맑은 고딕"
                }

                // Heading → accent color
                tag in setOf("h2", "h3", "h4", "h5") || cls.any { it in setOf("a-h2", "a-h3", "a-h4") } -> {
                    val p = fillCardParagraph(first, cell)
                    p.spacingAfter = 40
                    val r = p.createRun()
                    r.setText(child.text())
                    r.isBold = true
                    r.fontSize = 11
                    r.color = cardAccent
                    r.fontFamily = "맑은 고딕"
                }

                // Stat → large number
                cls.contains("a-stat") -> {
                    // Class names are matched whole, so an .a-stat-unit element does not match
                    // this branch and falls to the unit branch below.
                    val p = fillCardParagraph(first, cell)
                    p.spacingAfter = 0
                    val r = p.createRun()
                    r.setText(child.text())
                    r.isBold = true
                    r.fontSize = if (cls.contains("a-stat-lg")) 18 else 15
                    r.color = cardAccent
                    r.fontFamily = "맑은 고딕"
                }

                // Stat unit / trend
                cls.contains("a-stat-unit") || cls.contains("a-stat-trend") -> {
                    // Units and trends share one small secondary style with 60 twips after.
                    val p = fillCardParagraph(first, cell)
                    p.spacingAfter = 60
                    val r = p.createRun()
                    r.setText(child.text())
                    r.fontSize = 9
                    r.color = palette.textSecondary
                    r.fontFamily = "맑은 고딕"
                }

                // Paragraph
                tag == "p" -> {
                    // Paragraph text keeps its 11pt body size and inline formatting from
                    // renderInlineContent inside the card.
                    val p = fillCardParagraph(first, cell)
                    p.spacingAfter = 40
                    renderInlineContent(p, child, palette, false, false)
                }

                // List
                tag == "ul" || tag == "ol" -> {
                    // Only direct items are numbered; a nested list's text stays in its parent
                    // item's line.
                    child.children().filter { it.tagName() == "li" }.forEachIndexed { idx, li ->
                        val p = fillCardParagraph(first, cell)
                        p.spacingAfter = 30
                        p.indentationLeft = 200
                        // The hanging indent lines wrapped lines up with the item text. It also
                        // exempts these paragraphs from tightParas, so their 30-twip spacing and
                        // 1.1 line height stay.
                        p.indentationHanging = 200
                        p.setSpacingBetween(1.1)
                        val r = p.createRun()
                        val prefix = if (tag == "ol") "${idx + 1}. " else "• "
                        r.setText("$prefix${li.text()}")
                        r.fontSize = 10
                        r.color = palette.textSecondary
                        r.fontFamily = "맑은 고딕"
                    }
                }

                // Media and tables are not rendered inside cards
                tag in setOf("canvas", "svg", "img", "figure", "table") -> { }

                // Containers: recurse; leaves: plain text
                else -> {
                    // A childless element with text becomes one plain paragraph. An element with
                    // children is recursed into, and its own loose text between those children is
                    // not drawn.
                    if (child.children().isEmpty() && child.text().isNotBlank()) {
                        val p = fillCardParagraph(first, cell)
                        p.spacingAfter = 40
                        val r = p.createRun()
                        r.setText(child.text())
                        r.fontSize = 10
                        r.color = palette.textColor
                        r.fontFamily = "맑은 고딕"
                    } else {
                        // The recursive call passes the same flag and accent, so the whole card
                        // shares one first-paragraph reuse.
                        fillCardWalk(first, cell, cardAccent, palette, child)
                    }
                }
            }
        }
    }

    // ====== Helpers ======

    internal fun blendChannel(hex: String, offset: Int): Int {
        val s = hex.substring(offset, offset + 2)
        return s.toInt(16)
    }

    private fun setTableWidth(width: CTTblWidth, value: Int) {
        width.w = BigInteger.valueOf(value.toLong())
        width.type = STTblWidth.DXA
    }

    /**
     * Component classes that renderTwoCol hands to renderElement as a whole instead of walking
     * their children.
     */
    private fun isBlockElement(e: Element): Boolean =
        e.classNames().any {
            it in setOf(
                "m-card", "m-callout", "m-callout-warn", "m-kpi", "m-kpi-card",
                "m-table-wrap", "m-quote-block", "m-highlight-box"
            )
        }
}
