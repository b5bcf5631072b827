package io.soltemex.governor.aia

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.util.IdentityHashMap
import org.apache.poi.xwpf.model.XWPFHeaderFooterPolicy
import org.apache.poi.xwpf.usermodel.BreakType
import org.apache.poi.xwpf.usermodel.ParagraphAlignment
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xwpf.usermodel.XWPFFooter
import org.apache.poi.xwpf.usermodel.XWPFParagraph
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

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
    private var elementCaptures: Map<String, List<AiaHtmlPdfConverter.ElementCapture>> = emptyMap()
    // 차트 canvas → 문서 내 순번 (Identity 기반 매핑)
    private var chartDomIndex: Map<Element, Int> = emptyMap()
    private var sectionCount = 0
    private var chartIndex = 0
    private var preIndex = 0

    // ── 인라인 태그 ──

    private val INLINE_TAGS = setOf("em", "i", "strong", "b", "a", "span", "sup", "sub", "code", "br", "small", "mark", "u")

    // ── 본문 영역 폭 (A4 11906 - 좌우 마진 각 1440) ──
    private const val BODY_W = 9026

    // ── 신택스 하이라이팅 ──

    // ── 키워드 사전 ──

    private val KEYWORDS_C = setOf("auto", "break", "case", "char", "const", "continue", "default", "do", "double", "else", "enum", "extern", "float", "for", "goto", "if", "inline", "int", "long", "register", "return", "short", "signed", "sizeof", "static", "struct", "switch", "typedef", "union", "unsigned", "void", "volatile", "while", "bool", "class", "namespace", "new", "delete", "private", "protected", "public", "template", "typename", "virtual", "override", "final", "constexpr", "nullptr", "using", "throw", "try", "catch", "noexcept", "static_cast", "dynamic_cast", "const_cast", "reinterpret_cast", "operator", "explicit", "friend", "mutable", "concept", "requires", "co_await", "co_return", "co_yield", "consteval", "constinit", "import", "export", "module")
    private val KEYWORDS_PY = setOf("and", "as", "assert", "async", "await", "break", "class", "continue", "def", "del", "elif", "else", "except", "False", "finally", "for", "from", "global", "if", "import", "in", "is", "lambda", "None", "nonlocal", "not", "or", "pass", "raise", "return", "True", "try", "while", "with", "yield")
    private val KEYWORDS_JS = setOf("abstract", "arguments", "await", "boolean", "break", "byte", "case", "catch", "char", "class", "const", "continue", "debugger", "default", "delete", "do", "double", "else", "enum", "eval", "export", "extends", "false", "final", "finally", "float", "for", "function", "goto", "if", "implements", "import", "in", "instanceof", "int", "interface", "let", "long", "native", "new", "null", "of", "package", "private", "protected", "public", "return", "short", "static", "super", "switch", "synchronized", "this", "throw", "throws", "transient", "true", "try", "typeof", "undefined", "var", "void", "volatile", "while", "with", "yield")

    private val KEYWORDS_BASH = setOf("if", "then", "else", "elif", "fi", "case", "esac", "for", "while", "until", "do", "done", "in", "function", "select", "time", "return", "exit", "export", "source", "alias", "unalias", "echo", "printf", "read", "local", "declare", "set", "unset", "shift", "trap", "eval", "exec")

    private val KEYWORDS_CMAKE = setOf("cmake_minimum_required", "project", "add_library", "add_executable", "target_link_libraries", "target_compile_features", "target_compile_options", "target_include_directories", "set", "if", "elseif", "else", "endif", "find_package", "include", "message", "option", "install", "add_subdirectory", "configure_file", "foreach", "endforeach", "macro", "endmacro", "function", "endfunction", "list", "string", "file", "get_filename_component")

    // ══════════════════════════════════════════════
    // 변환 진입점
    // ══════════════════════════════════════════════

    fun convert(html: String, theme: String = "paper"): ByteArray {
        val doc = Jsoup.parse(html)
        // An unknown theme name falls back to "paper"; the `!!` holds because "paper" is a key in
        // THEMES.
        val palette = THEMES[theme] ?: THEMES["paper"]!!
        val xwpf = XWPFDocument()
        // The counters live on the shared object and would carry over from a previous call without
        // this reset.
        sectionCount = 0
        chartIndex = 0
        preIndex = 0

        // 차트 canvas → 문서 내 순번 (Identity 기반 매핑)
        chartDomIndex = IdentityHashMap<Element, Int>().apply {
            // Canvases are keyed by identity, so two canvases with identical markup still get
            // distinct numbers. Numbers are 0-based, in the document order `select` returns.
            doc.select("canvas[data-chart]").forEachIndexed { i, cv -> put(cv, i) }
        }

        // 차트 canvas 래스터 캡쳐 (실패 시 빈 맵)
        elementCaptures = try {
            val selectors = listOf("canvas[data-chart]")
            val raw = AiaHtmlPdfConverter.captureElements(html, selectors, theme)
            // Only one selector is requested, so this map has at most one key.
            raw.groupBy { it.selector }
        } catch (e: Exception) {
            // Any capture failure leaves an empty map and conversion continues, so missing
            // captures must be tolerated downstream.
            emptyMap()
        }

        // 페이지 크기·여백 및 쪽 번호 설정
        configurePageMargins(xwpf)

        // 분석 컨테이너 루트 서칭
        val container = doc.selectFirst(".o-container") ?: doc.body()
        
        // 1. 히어로 블록 처리
        val hero = container.selectFirst("section.o-hero, .o-hero, header.o-hero")
        if (hero != null) {
            renderHero(xwpf, hero, palette)
        }

        // 2. 메인 컨텐츠 처리
        val trailing = mutableListOf<Element>()
        // Direct children before the first section render in place. Those after it are held back
        // and rendered after all sections.
        var seenSection = false
        
        container.children().forEach { child ->
            val cls = child.classNames()
            when {
                // Any `header` child is skipped here, even one without the `o-hero` class.
                cls.contains("o-hero") || child.tagName() == "header" -> { /* 이미 처리됨 */ }
                // Sections are not rendered here, only noted. Step 3 renders them through
                // `select`, which also finds sections that are not direct children.
                cls.contains("o-section") || cls.contains("o-verdict-box") -> {
                    seenSection = true
                }
                // Footer children are skipped here because the footer is rendered once, in step 5.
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
        container.select("section.o-section, .o-section, section.o-verdict-box").forEach { section ->
            renderSection(xwpf, section, palette)
        }

        // 4. 섹션 뒤에 오는 요소 (참고문헌 앞에는 쪽 나눔)
        trailing.forEach { el ->
            if (el.hasClass("o-references") && sectionCount > 0) {
                // The page break before references is added only when `sectionCount` is above
                // zero.
                val pb = xwpf.createParagraph().createRun()
                pb.addBreak(BreakType.PAGE)
            }
            renderElement(xwpf, el, palette)
        }

        // 5. 푸터 처리
        val footer = doc.selectFirst("footer")
        if (footer != null) {
            renderFooter(xwpf, footer, palette)
        }

        val out = ByteArrayOutputStream()
        // Bytes are copied out only after the document is written to the stream.
        xwpf.write(out)
        xwpf.close()
        return out.toByteArray()
    }

    // ══════════════════════════════════════════════
    // 페이지 설정
    // ══════════════════════════════════════════════

    private fun configurePageMargins(xwpf: XWPFDocument) {
        val body = xwpf.document.body
        val sectPr = body.addNewSectPr()
        
        // A4 용지: 11906 x 16838 twip
        val pgSz = sectPr.addNewPgSz()
        // At 1440 twip per inch, 11906 × 16838 twip is 8.27 × 11.69 in, the A4 size. With 1440 on
        // each side, 9026 twip remain for the body, which matches BODY_W.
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
        val footerDoc: XWPFFooter = policy.createFooter(XWPFHeaderFooterPolicy.DEFAULT)
        val fp: XWPFParagraph = footerDoc.createParagraph()
        fp.alignment = ParagraphAlignment.CENTER
        
        val ctP = fp.ctp
        // 1. "PAGE" Field 추가
        val fldPage = ctP.addNewFldSimple()
        // PAGE and NUMPAGES are Word field codes that the word processor fills in when fields
        // update. The "1" text is shown until then.
        fldPage.instr = " PAGE "
        val pgInitRun = fldPage.addNewR()
        pgInitRun.addNewT().stringValue = "1" // 필드 갱신 전 표시될 값

        // 2. " / " 구분자 텍스트 추가
        val slashRun = fp.createRun()
        slashRun.setText(" / ")
        // Only the separator gets this size, colour and font; the field runs are given no
        // formatting here.
        slashRun.fontSize = 9
        slashRun.color = "999999"
        slashRun.fontFamily = "맑은 고딕"
        
        // 3. "NUMPAGES" (총 페이지 수) Field 추가
        val fldTotal = ctP.addNewFldSimple()
        fldTotal.instr = " NUMPAGES "
        val totalInitRun = fldTotal.addNewR()
        totalInitRun.addNewT().stringValue = "1" // 필드 갱신 전 표시될 값
    }

}
