/*
 * Supplies prompt text and preview assets for slide generation. Four loaders fetch named sections
 * of the "aiad-sections" category through GovernorPrompt.loadSection; if that fails, they fall
 * back to a copy read once when the object initializes, or to an empty string. Report theme names
 * are folded onto six slide themes, and their colour palettes become the CSS variables of a
 * self-contained HTML preview slide. During object initialization the component catalog is loaded
 * and scanned for marker-delimited JavaScript engine blocks, which are kept as string properties.
 * Because Kotlin initializes object properties in declaration order, the fallback values must be
 * set before that scan runs.
 */
package io.soltemex.governor.aia

import io.soltemex.governor.GovernorPrompt

/**
 * Only the fallback strings and the extracted engine scripts are fixed when the object
 * initializes, so a section changed later is seen by the loaders but not by those properties.
 */
object AiadSlideSpec {

    // ═══════════════════════════════════════════════════════════════
    //  Section Loaders
    // ═══════════════════════════════════════════════════════════════

    /** aiad-sections section loaders (blank or failed load → fallback) */
    fun slideComponentCatalog(): String = tryLoad("aiad-sections", "AIAD_SLIDE_CATALOG") ?: FALLBACK_SLIDE_CATALOG
    /**
     * Each call goes back to GovernorPrompt.loadSection and nothing is cached here, so repeated
     * calls repeat the load, and a blank result falls through to the fallback captured at
     * initialization, which may itself be empty.
     */
    fun slideCompositionRules(): String = tryLoad("aiad-sections", "AIAD_SLIDE_RULES") ?: FALLBACK_SLIDE_RULES
    fun slideCssTemplate(): String = tryLoad("aiad-sections", "AIAD_SLIDE_CSS") ?: FALLBACK_SLIDE_CSS
    fun slideThemeGuide(): String = tryLoad("aiad-sections", "AIAD_SLIDE_THEME_GUIDE") ?: FALLBACK_SLIDE_THEMES

    // ═══════════════════════════════════════════════════════════════
    //  Theme Mapping (Report → Slide)
    // ═══════════════════════════════════════════════════════════════

    /**
     * Report 테마 → 슬라이드 테마 매핑 (대소문자 무시).
     * 미매핑 테마는 원본 이름 유지.
     */
    fun mapReportThemeToSlide(reportTheme: String): String {
        // lowercase() is locale-independent, so the lookup ignores case: "Ocean" gives "midnight",
        // while an unknown "Custom" comes back unchanged as "Custom", keeping its casing and
        // possibly having no entry in THEME_PALETTES.
        return REPORT_TO_SLIDE_THEME[reportTheme.lowercase()] ?: reportTheme
    }

    /**
     * Keys must be lowercase to match the lookup above; every value here is one of the six ids in
     * THEME_PALETTES, so any mapped theme has a palette.
     */
    private val REPORT_TO_SLIDE_THEME = mapOf(
        // Direct mappings
        "paper" to "paper",
        "slate" to "slate",
        "midnight" to "midnight",
        "forest" to "forest",
        "rose" to "coral",              // rose → coral (warm)
        "ocean" to "midnight",          // ocean → midnight (deep blue)
        "amber" to "amber",
        "coral" to "coral",
        // Custom/extended → closest slide theme
        "sunset" to "coral",
        "lavender" to "paper",          // light purple → paper
        "nord" to "slate",              // cool gray-blue → slate
        "mint" to "forest",             // green family → forest
        "sand" to "amber",              // warm earth → amber
        "cream" to "paper",             // light warm → paper
        "charcoal" to "slate",          // dark neutral → slate
        "red" to "coral",              // warm red → coral
        "noir" to "midnight",           // dark → midnight
        "code" to "slate"              // dev → slate
    )

    /**
     * 슬라이드 테마별 CSS 변수 팔레트.
     * 프리뷰 HTML에서 [data-aiad-theme] 선택자별 변수로 출력됨.
     */
    val THEME_PALETTES: Map<String, ThemePalette> = mapOf(
        "paper" to ThemePalette(
            bg = "#F2EBE0", surface = "#FFFFFF", text = "#2C2520",
            textSecondary = "#78706A", accent = "#C0825A", accentAlt = "#5A8A7A",
            border = "#E0D8CC"
        ),
        "midnight" to ThemePalette(
            bg = "#0C1220", surface = "#1A2540", text = "#E8EDF5",
            textSecondary = "#7B8BA5", accent = "#5B8FE8", accentAlt = "#3DCFB0",
            border = "#1E2D45"
        ),
        "coral" to ThemePalette(
            bg = "#1A1018", surface = "#2A1A22", text = "#F5E8EC",
            textSecondary = "#9E7E8A", accent = "#FF6B95", accentAlt = "#FFAB6B",
            border = "#352630"
        ),
        "forest" to ThemePalette(
            bg = "#0A1410", surface = "#142218", text = "#E0EDE4",
            textSecondary = "#6E9478", accent = "#4DC97A", accentAlt = "#A8D94A",
            border = "#1A3020"
        ),
        "amber" to ThemePalette(
            bg = "#141008", surface = "#221A0C", text = "#F2E8D5",
            textSecondary = "#9A8A68", accent = "#F0A830", accentAlt = "#E85050",
            border = "#302818"
        ),
        "slate" to ThemePalette(
            bg = "#161A22", surface = "#212830", text = "#D8DEE6",
            textSecondary = "#808898", accent = "#8B9DB5", accentAlt = "#C4A882",
            border = "#2A323C"
        )
    )

    /**
     * Each field is a CSS colour string copied verbatim into a --s-* custom property by
     * generateSlidePreviewHtml (textSecondary becomes --s-text-sec, accentAlt becomes
     * --s-accent-alt); no value is validated.
     */
    data class ThemePalette(
        val bg: String,
        val surface: String,
        val text: String,
        val textSecondary: String,
        val accent: String,
        val accentAlt: String,
        val border: String
    )

    // ═══════════════════════════════════════════════════════════════
    //  Preview Generator
    // ═══════════════════════════════════════════════════════════════

    /**
     * 자동 생성 프리뷰용 단일 슬라이드 HTML.
     * 배경 옵션(data-backdrop): clean, gradient, mesh, corner-glow, accent-edge.
     * data-lang 변경 시 콘텐츠 자동 전환 (MutationObserver).
     */
    fun generateSlidePreviewHtml(): String {
        // Builds one attribute-selector rule per palette, joined by newlines in the map's
        // insertion order; for example, the "paper" entry yields [data-aiad-theme="paper"] {
        // --s-bg: #F2EBE0; --s-surface: #FFFFFF; ... }.
        val themeCss = THEME_PALETTES.entries.joinToString("\n") { (id, p) ->
            """[data-aiad-theme="$id"] { --s-bg: ${p.bg}; --s-surface: ${p.surface}; --s-text: ${p.text}; --s-text-sec: ${p.textSecondary}; --s-accent: ${p.accent}; --s-accent-alt: ${p.accentAlt}; --s-border: ${p.border}; }"""
        }

        // The theme rules come after the :root block because both selectors have equal
        // specificity, so only the later rules can override the defaults. The mesh rule replaces
        // the default ::after gradient through its higher specificity. Values like '$184B' stay
        // literal because Kotlin interpolates only when $ is followed by a letter, underscore or
        // brace. The script's loop writes exactly four metrics, so each language needs four mv and
        // ml entries. A missing or unknown data-lang falls back to the ko texts.
        return """<!DOCTYPE html>
<html data-aiad-theme="paper" data-backdrop="mesh">
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<style>
:root {
  --s-bg: #F2EBE0; --s-text: #2C2520;
  --s-text-sec: #78706A; --s-accent: #C0825A; --s-accent-alt: #5A8A7A; --s-border: #E0D8CC;
}
$themeCss

*, *::before, *::after { margin: 0; padding: 0; box-sizing: border-box; }
html, body {
  height: 100%; width: 100%; overflow: hidden;
  font-family: 'DM Sans', 'Noto Sans KR', 'Apple SD Gothic Neo', system-ui, sans-serif;
  -webkit-font-smoothing: antialiased;
}

.slide {
  width: 100%; height: 100%;
  background: var(--s-bg); color: var(--s-text);
  position: relative; overflow: hidden;
  display: flex; flex-direction: column;
  justify-content: flex-start;
  padding: 5% 7% 3% 7%;
  gap: clamp(44px, 10%, 72px);
  transition: background 0.4s, color 0.4s;
}
.slide::after {
  content: ""; position: absolute; inset: 0; pointer-events: none;
  background:
    radial-gradient(ellipse 55% 50% at 10% 85%, color-mix(in srgb, var(--s-accent) 40%, transparent) 0%, transparent 70%),
    radial-gradient(ellipse 50% 55% at 90% 12%, color-mix(in srgb, var(--s-accent-alt) 35%, transparent) 0%, transparent 70%);
  transition: background 0.4s;
}
[data-backdrop="gradient"] .slide::after {
  background: linear-gradient(135deg, color-mix(in srgb, var(--s-accent) 60%, transparent) 0%, transparent 45%, color-mix(in srgb, var(--s-accent-alt) 50%, transparent) 100%);
}
[data-backdrop="mesh"] .slide::after {
  background:
    radial-gradient(ellipse 55% 50% at 10% 85%, color-mix(in srgb, var(--s-accent) 50%, transparent) 0%, transparent 70%),
    radial-gradient(ellipse 50% 55% at 90% 12%, color-mix(in srgb, var(--s-accent-alt) 40%, transparent) 0%, transparent 70%);
}
[data-backdrop="corner-glow"] .slide::after {
  background:
    radial-gradient(ellipse 50% 50% at 0% 0%, color-mix(in srgb, var(--s-accent) 60%, transparent) 0%, transparent 70%),
    radial-gradient(ellipse 40% 40% at 100% 100%, color-mix(in srgb, var(--s-accent-alt) 50%, transparent) 0%, transparent 70%);
}
[data-backdrop="accent-edge"] .slide::after {
  border-left: 5px solid var(--s-accent);
  border-bottom: 5px solid color-mix(in srgb, var(--s-accent) 70%, transparent);
}
[data-backdrop="clean"] .slide::after { display: none; }
.content-top, .content-bottom { position: relative; z-index: 1; }

.eyebrow {
  font-size: clamp(0.6rem, 2.5vw, 0.8rem); font-weight: 600;
  letter-spacing: 0.14em; text-transform: uppercase;
  color: var(--s-accent); margin-bottom: clamp(16px, 3.5%, 32px);
  transition: color 0.4s;
}
.slide h1 {
  font-family: 'Playfair Display', Georgia, 'Noto Serif KR', serif;
  font-size: clamp(1.8rem, 12vw, 3.6rem); font-weight: 700;
  line-height: 1.12; letter-spacing: -0.02em; text-wrap: balance;
  margin-bottom: clamp(16px, 3%, 28px); transition: color 0.4s;
}
.subtitle {
  font-size: clamp(0.7rem, 3.2vw, 1.05rem); color: var(--s-text-sec);
  line-height: 1.65; max-width: 88%; transition: color 0.4s;
}
.divider {
  width: 44px; height: 3px; border-radius: 2px;
  background: var(--s-accent); margin-bottom: clamp(10px, 2%, 20px);
  transition: background 0.4s;
}
.metrics { display: grid; grid-template-columns: repeat(4, 1fr); width: 100%; }
.metric {
  display: flex; flex-direction: column;
  padding: 0 clamp(4px, 1%, 12px);
  border-right: 1px solid var(--s-border); transition: border-color 0.4s;
}
.metric:first-child { padding-left: 0; }
.metric:last-child { border-right: none; }
.metric-val {
  font-family: 'Playfair Display', Georgia, serif;
  font-size: clamp(1.2rem, 7.4vw, 2.2rem); font-weight: 700;
  color: var(--s-accent); font-variant-numeric: tabular-nums;
  line-height: 1.2; transition: color 0.4s;
}
.metric-lbl {
  font-size: clamp(0.45rem, 1.8vw, 0.6rem); color: var(--s-text-sec);
  margin-top: 3px; transition: color 0.4s;
}
.bottom-bar {
  position: absolute; bottom: 0; left: 0; right: 0;
  display: flex; align-items: center; justify-content: space-between;
  padding: clamp(3px, 0.8%, 7px) 6%; z-index: 2;
}
.bottom-bar span {
  font-size: clamp(0.32rem, 1.3vw, 0.42rem); color: var(--s-text-sec);
  opacity: 0.45; transition: color 0.4s;
}
</style>
</head>
<body>
<div class="slide">
  <div class="content-top">
    <div class="eyebrow" id="sl-eyebrow"></div>
    <h1 id="sl-title"></h1>
    <p class="subtitle" id="sl-subtitle"></p>
    <p class="subtitle" id="sl-body" style="margin-top:clamp(6px,1%,10px)"></p>
  </div>
  <div class="content-bottom">
    <div class="divider"></div>
    <div class="metrics">
      <div class="metric"><div class="metric-val" id="mv0"></div><div class="metric-lbl" id="ml0"></div></div>
      <div class="metric"><div class="metric-val" id="mv1"></div><div class="metric-lbl" id="ml1"></div></div>
      <div class="metric"><div class="metric-val" id="mv2"></div><div class="metric-lbl" id="ml2"></div></div>
      <div class="metric"><div class="metric-val" id="mv3"></div><div class="metric-lbl" id="ml3"></div></div>
    </div>
  </div>
  <div class="bottom-bar"><span id="bb-left"></span><span id="bb-right"></span></div>
</div>
<script>
(function(){
  var I18N = {
    en: {
      eyebrow: 'Annual Report 2026',
      title: 'Global Market Trends & Growth Strategy',
      subtitle: 'Emerging opportunities and strategic roadmap for sustainable growth across key regions and verticals.',
      body: '',
      mv: ['$184B', '+42%', '78%', '12'],
      ml: ['Market Size', 'YoY Growth', 'Adoption Rate', 'Key Markets'],
      bbL: 'Confidential', bbR: 'Slide 1 / 24'
    },
    ko: {
      eyebrow: '연간 보고서 2026',
      title: '글로벌 시장 동향과 성장 전략',
      subtitle: '주요 지역과 산업 분야별 신흥 기회를 분석하고, 경쟁 환경 속에서 지속 가능한 성장을 실현하기 위한 전략적 로드맵을 제시합니다.',
      body: 'AI 자동화가 글로벌 기업 경쟁 구도를 근본적으로 바꾸고 있습니다.',
      mv: ['$184B', '+42%', '78%', '12'],
      ml: ['시장 규모', '전년 대비 성장률', '도입률', '주요 시장'],
      bbL: '대외비', bbR: '슬라이드 1 / 24'
    },
    ja: {
      eyebrow: '年次報告書 2026',
      title: 'グローバル市場動向と成長戦略',
      subtitle: '新興機会の分析と持続可能な成長戦略。',
      body: 'AI駆動の自動化がグローバル企業の競争構造を変えています。',
      mv: ['$184B', '+42%', '78%', '12'],
      ml: ['市場規模', '前年比成長率', '導入率', '主要市場'],
      bbL: '社外秘', bbR: 'スライド 1 / 24'
    },
    zh: {
      eyebrow: '年度报告 2026',
      title: '全球市场趋势与增长战略',
      subtitle: '针对主要地区与行业领域的新兴机遇进行深入分析，并提出实现可持续增长的战略路线图。',
      body: 'AI驱动的自动化正在从根本上重塑全球企业竞争格局。',
      mv: ['$184B', '+42%', '78%', '12'],
      ml: ['市场规模', '同比增长', '采用率', '核心市场'],
      bbL: '机密', bbR: '幻灯片 1 / 24'
    }
  };

  function applyLang(lang) {
    var L = I18N[lang] || I18N.ko;
    document.getElementById('sl-eyebrow').textContent = L.eyebrow;
    document.getElementById('sl-title').textContent = L.title;
    document.getElementById('sl-subtitle').textContent = L.subtitle;
    document.getElementById('sl-body').textContent = L.body;
    for (var i = 0; i < 4; i++) {
      document.getElementById('mv'+i).textContent = L.mv[i];
      document.getElementById('ml'+i).textContent = L.ml[i];
    }
    document.getElementById('bb-left').textContent = L.bbL;
    document.getElementById('bb-right').textContent = L.bbR;
  }

  applyLang('ko');

  new MutationObserver(function(mutations){
    mutations.forEach(function(m){
      if (m.attributeName === 'data-lang') {
        applyLang(document.documentElement.getAttribute('data-lang') || 'ko');
      }
    });
  }).observe(document.documentElement, { attributes: true });
})();
</script>
</body>
</html>"""
    }

    // ═══════════════════════════════════════════════════════════════
    //  Internal
    // ═══════════════════════════════════════════════════════════════

    private fun tryLoad(category: String, sectionId: String): String? {
        // Returns null both when the load throws and when it yields only whitespace, letting each
        // caller pick its fallback with ?:.
        return try {
            GovernorPrompt.loadSection(category, sectionId).takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            // Any Exception is swallowed without logging; Errors such as OutOfMemoryError are not
            // caught and still propagate.
            null
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  Fallbacks (로드 실패 시 빈 문자열)
    // ═══════════════════════════════════════════════════════════════

    private val FALLBACK_SLIDE_CATALOG: String = lazyFallback("aiad-sections", "AIAD_SLIDE_CATALOG")
    /**
     * These must stay declared above the engine-script properties below. Those properties call
     * slideComponentCatalog during initialization, and it reads FALLBACK_SLIDE_CATALOG whenever
     * the live load is blank or fails.
     */
    private val FALLBACK_SLIDE_RULES: String = lazyFallback("aiad-sections", "AIAD_SLIDE_RULES")
    private val FALLBACK_SLIDE_CSS: String = lazyFallback("aiad-sections", "AIAD_SLIDE_CSS")
    private val FALLBACK_SLIDE_THEMES: String = lazyFallback("aiad-sections", "AIAD_SLIDE_THEME_GUIDE")

    /**
     * Runs at object initialization rather than on first use and, unlike tryLoad, keeps a blank
     * result; if the load throws at that moment, the fallback stays "" for the life of the
     * process.
     */
    private fun lazyFallback(category: String, sectionId: String): String =
        try { GovernorPrompt.loadSection(category, sectionId) } catch (e: Exception) { "" }

    // ═══════════════════════════════════════════════════════════════
    //  Engine Scripts (slideComponentCatalog에서 추출)
    // ═══════════════════════════════════════════════════════════════

    /** `[CHART ENGINE]` 마커 추출. */
    val CHART_ENGINE_SCRIPT: String = extractEngine("CHART ENGINE") ?: ""

    /** `[CODE ENGINE]` 마커 추출. */
    val CODE_ENGINE_SCRIPT: String = extractEngine("CODE ENGINE") ?: ""

    /** `[DIAGRAM ENGINE]` 마커 추출. */
    val DIAGRAM_ENGINE_SCRIPT: String = extractEngine("DIAGRAM ENGINE") ?: ""

    /** `[SLIDE NOTES ENGINE]` 마커 추출. */
    val SLIDE_NOTES_SCRIPT: String = extractEngine("SLIDE NOTES ENGINE") ?: ""

    /** 네비게이션 JS(`[SLIDE NAV ENGINE]` 마커) 추출 후 <script> 태그로 감쌈. */
    val SLIDE_NAV_SCRIPT: String = run {
        // Uses the same pattern as extractEngine, inlined here so the result can be wrapped; the
        // opening marker must be followed directly by a line feed, and the lazy [\s\S]*? stops at
        // the first closing marker.
        val catalog = Regex("""// \[SLIDE NAV ENGINE\]\n([\s\S]*?)// \[/SLIDE NAV ENGINE\]""")
            .find(slideComponentCatalog())?.groupValues?.get(1)?.trim()
        // A missing block yields "" rather than an empty script element, so callers can
        // concatenate the value unconditionally.
        catalog?.let { "<script>\n$it\n</script>" } ?: ""
    }

    /**
     * slideComponentCatalog에서 `// [tag]` ... `// [/tag]` 사이 블록 추출.
     */
    private fun extractEngine(tag: String): String? {
        // The tag is placed into the pattern unescaped; the current tags contain only letters and
        // spaces, so they match literally, while the surrounding brackets are escaped in the
        // template.
        val pattern = Regex("""// \[$tag\]\n([\s\S]*?)// \[/$tag\]""")
        // Calls slideComponentCatalog anew for each tag, so together with the nav script the five
        // engine properties each load the catalog once during initialization. Only the first
        // captured group is kept, trimmed of surrounding whitespace.
        return pattern.find(slideComponentCatalog())?.groupValues?.get(1)?.trim()
    }
}
