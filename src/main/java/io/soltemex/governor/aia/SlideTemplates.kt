/*
 * Supplies the slide and report styling material used when building prompt text. Four loaders
 * fetch named sections from GovernorPrompt's "aiad-sections" store, a fixed table defines fifteen
 * color themes, and two generators turn that table into output. buildPaletteSection renders the
 * palettes as Markdown tables for catalog or skill text. The slideTemplate getter embeds each
 * palette as a CSS variable block inside a full HTML page. Both generators read the same palettes
 * map, so adding or editing a theme changes the Markdown listing and the page CSS together. The
 * loaders share a private helper that turns a blank result or any thrown Exception into null, and
 * each loader maps that null to an empty string, so callers get neither an exception nor null from
 * them.
 */
package io.soltemex.governor.aia

import io.soltemex.governor.GovernorPrompt

/**
 * As a Kotlin object, overrides and palettes are built once on first access and shared by every
 * caller, while slideTemplate is a getter that rebuilds its whole string on every read. The
 * generated page starts with data-aiad-theme="paper" and data-backdrop="mesh". Its script fills
 * the text from an embedded per-language table, falling back to ko for unknown codes, and refills
 * it whenever the html element's data-lang attribute changes. Inside that raw string, ${'$'}
 * yields a literal dollar sign, so "$184B" is not read as a template expression.
 */
object SlideTemplates {

    // ================================================================
    // Template Overrides — override 가능한 항목
    // ================================================================

    /** 소문자 이름 → override 값 */
    private val overrides: Map<String, String> = emptyMap()

    /** 슬라이드 카탈로그 — 없으면 빈 문자열 */
    fun loadSlideCatalog(): String =
        loadSection("aiad-sections", "AIAD_SLIDE_CATALOG") ?: ""

    /** 슬라이드 CSS 규격 — 없으면 빈 문자열 */
    fun loadSlideRules(): String =
        loadSection("aiad-sections", "AIAD_SLIDE_RULES") ?: ""

    /** 슬라이드 CSS 코드 — 없으면 빈 문자열 */
    fun loadSlideCss(): String =
        loadSection("aiad-sections", "AIAD_SLIDE_CSS") ?: ""

    /** 테마 가이드 — 없으면 빈 문자열 */
    fun loadSlideThemeGuide(): String =
        loadSection("aiad-sections", "AIAD_SLIDE_THEME_GUIDE") ?: ""

    /** override 값 조회. 없으면 이름 그대로 반환 */
    fun resolveOverride(name: String): String {
        // lowercase() uses the invariant root locale, so the lookup does not depend on the JVM
        // default locale. Keys in overrides must therefore be stored in lowercase to be found.
        val key = name.lowercase()
        // On a miss the original argument comes back as passed, not the lowercased key:
        // resolveOverride("Paper") with no "paper" entry returns "Paper".
        return overrides[key] ?: name
    }

    // ================================================================
    // Theme Palettes — 슬라이드/보고서 색상 팔레트
    // ================================================================

    data class ThemePalette(
        val bg: String,
        val surface: String,
        val text: String,
        val textSecondary: String,
        val accent: String,
        val accentAlt: String,
        val border: String
    )

    /**
     * Keys are lowercase names used verbatim as the data-aiad-theme attribute value and as the
     * theme name in the Markdown table. mapOf keeps insertion order, so the eleven slide themes
     * come before the four report-prefixed ones in both outputs. In slideTemplate each field feeds
     * one CSS variable: bg to --s-bg, surface to --s-surface, text to --s-text, textSecondary to
     * --s-text-sec, accent to --s-accent, accentAlt to --s-accent-alt, and border to --s-border.
     * The :root block there hard-codes the paper values as the default, so editing paper here
     * leaves that default unchanged until the root block is edited too.
     */
    val palettes: Map<String, ThemePalette> = mapOf(
        // 기본 테마
        "paper" to ThemePalette(
            bg = "#F2EBE0", surface = "#E8E0D4", text = "#2C2520",
            textSecondary = "#78706A", accent = "#C0825A", accentAlt = "#5A8A7A", border = "#E0D8CC"
        ),
        "ember" to ThemePalette(
            bg = "#1C1410", surface = "#2A2018", text = "#E8DDD0",
            textSecondary = "#8A7A6A", accent = "#FF6B4A", accentAlt = "#FFD166", border = "#3A2E24"
        ),
        "ink" to ThemePalette(
            bg = "#0A0A12", surface = "#16161E", text = "#E0DCE8",
            textSecondary = "#6A6878", accent = "#7B5EA7", accentAlt = "#C0A8E0", border = "#2A2838"
        ),
        "nord" to ThemePalette(
            bg = "#ECEFF4", surface = "#D8DEE9", text = "#2E3440",
            textSecondary = "#616E88", accent = "#5E81AC", accentAlt = "#8FBCBB", border = "#C8CED9"
        ),
        "sakura" to ThemePalette(
            bg = "#FFF5F5", surface = "#FFE8E8", text = "#3A2030",
            textSecondary = "#9A7080", accent = "#D4678A", accentAlt = "#A8D8B0", border = "#F0D0D8"
        ),
        // 확장 테마
        "midnight" to ThemePalette(
            bg = "#0A0E1A", surface = "#111827", text = "#D1D5DB",
            textSecondary = "#6B7280", accent = "#3B82F6", accentAlt = "#93C5FD", border = "#1F2937"
        ),
        "aurora" to ThemePalette(
            bg = "#0F0A1A", surface = "#1A1228", text = "#E0D8F0",
            textSecondary = "#7A6898", accent = "#A855F7", accentAlt = "#22D3EE", border = "#2A1E38"
        ),
        "forest" to ThemePalette(
            bg = "#0A1410", surface = "#142018", text = "#D0E0D8",
            textSecondary = "#6A8A78", accent = "#34D399", accentAlt = "#FBBF24", border = "#1E3028"
        ),
        "ocean" to ThemePalette(
            bg = "#0A1018", surface = "#121E2A", text = "#C8D8E8",
            textSecondary = "#5A7A98", accent = "#38BDF8", accentAlt = "#818CF8", border = "#1A2838"
        ),
        "sunset" to ThemePalette(
            bg = "#1A0F0A", surface = "#281C14", text = "#E8D8C8",
            textSecondary = "#8A7060", accent = "#F97316", accentAlt = "#EC4899", border = "#34281C"
        ),
        "mono" to ThemePalette(
            bg = "#0C0C0C", surface = "#1A1A1A", text = "#D4D4D4",
            textSecondary = "#737373", accent = "#A3A3A3", accentAlt = "#E5E5E5", border = "#262626"
        ),
        // 보고서 전용
        "report-clean" to ThemePalette(
            bg = "#FFFFFF", surface = "#F8FAFC", text = "#1E293B",
            textSecondary = "#64748B", accent = "#2563EB", accentAlt = "#0891B2", border = "#E2E8F0"
        ),
        "report-warm" to ThemePalette(
            bg = "#FFFBF5", surface = "#FEF3E2", text = "#292524",
            textSecondary = "#78716C", accent = "#C2410C", accentAlt = "#CA8A04", border = "#E7E0D8"
        ),
        "report-cool" to ThemePalette(
            bg = "#F8FAFC", surface = "#F1F5F9", text = "#0F172A",
            textSecondary = "#475569", accent = "#0D9488", accentAlt = "#6366F1", border = "#E2E8F0"
        ),
        "report-mono" to ThemePalette(
            bg = "#FAFAFA", surface = "#F4F4F5", text = "#18181B",
            textSecondary = "#71717A", accent = "#3F3F46", accentAlt = "#A1A1AA", border = "#E4E4E7"
        )
    )

    /** 카탈로그/스킬 텍스트에 삽입할 동적 테마 섹션 생성 */
    fun buildPaletteSection(): String {
        // Output is Markdown: a variable table, then a blank line, then a theme table with one row
        // per palette entry.
        val sb = StringBuilder()
        // The heading tells the reader to use these --s-* variables directly instead of tone1
        // through tone5.
        sb.appendLine("### 테마 CSS 변수 (tone1~tone5 대신 이 변수를 직접 사용)")
        sb.appendLine("| 변수 | 용도 |")
        sb.appendLine("|------|------|")
        // These seven rows name the same variables slideTemplate defines from the seven
        // ThemePalette fields. A field added to ThemePalette appears in neither this list nor the
        // CSS until it is written into both by hand.
        sb.appendLine("| `var(--s-bg)` | 배경 |")
        sb.appendLine("| `var(--s-surface)` | 카드/섹션 배경 |")
        sb.appendLine("| `var(--s-text)` | 본문 텍스트 |")
        sb.appendLine("| `var(--s-text-sec)` | 보조 텍스트 |")
        sb.appendLine("| `var(--s-accent)` | 강조색 |")
        sb.appendLine("| `var(--s-accent-alt)` | 보조 강조색 |")
        sb.appendLine("| `var(--s-border)` | 구분선 |")
        // The blank line ends the first table. Without it, a Markdown renderer may merge the
        // following heading into the table.
        sb.appendLine()
        // The heading names data-aiad-theme, the attribute whose selectors slideTemplate generates
        // from the same map keys.
        sb.appendLine("### 테마 목록 (`<html data-aiad-theme=\"이름\">` 로 적용)")
        sb.appendLine("| data-aiad-theme | 계열 | 배경 (bg) | 텍스트 (text) | 강조색 (accent) |")
        sb.appendLine("|-----------------|------|-----------|---------------|-----------------|")
        // Iterates in map order, and destructuring gives each key with its ThemePalette.
        palettes.forEach { (name, p) ->
            val group = when {
                // Grouping rests only on the key prefix. "report-clean" becomes 보고서, while "mono"
                // or any other unprefixed name becomes 슬라이드.
                name.startsWith("report-") -> "보고서"
                else -> "슬라이드"
            }
            // Only bg, text and accent are shown, so surface, textSecondary, accentAlt and border
            // never reach this table. For paper the row is "| paper | 슬라이드 | #F2EBE0 | #2C2520 |
            // #C0825A |".
            sb.appendLine("| $name | $group | ${p.bg} | ${p.text} | ${p.accent} |")
        }
        // Kotlin's appendLine adds '\n' after every line, so the result ends with a newline after
        // the last theme row and can be concatenated with other text without a joiner. With the
        // fifteen current palettes, the theme table has fifteen data rows under its header and
        // separator lines.
        return sb.toString()
    }

    /** 슬라이드 HTML 템플릿 (호출할 때마다 팔레트 CSS 포함해 생성) */
    val slideTemplate: String get() = """<!DOCTYPE html>
<html data-aiad-theme="paper" data-backdrop="mesh">
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<style>
:root {
  --s-bg: #F2EBE0; --s-surface: #E8E0D4; --s-text: #2C2520;
  --s-text-sec: #78706A; --s-accent: #C0825A; --s-accent-alt: #5A8A7A; --s-border: #E0D8CC;
}
${palettes.entries.joinToString("\n") { (name, p) ->
"""[data-aiad-theme="$name"] {
  --s-bg: ${p.bg}; --s-surface: ${p.surface}; --s-text: ${p.text};
  --s-text-sec: ${p.textSecondary}; --s-accent: ${p.accent};
  --s-accent-alt: ${p.accentAlt}; --s-border: ${p.border};
}"""
}}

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
      mv: ['${'$'}184B', '+42%', '78%', '12'],
      ml: ['Market Size', 'YoY Growth', 'Adoption Rate', 'Key Markets'],
      bbL: 'Confidential', bbR: 'Slide 1 / 24'
    },
    ko: {
      eyebrow: '연간 보고서 2026',
      title: '글로벌 시장 동향과 성장 전략',
      subtitle: '주요 지역과 산업 분야별 신흥 기회를 분석하고, 경쟁 환경 속에서 지속 가능한 성장을 실현하기 위한 전략적 로드맵을 제시합니다.',
      body: 'AI 자동화가 글로벌 기업 경쟁 구도를 근본적으로 바꾸고 있습니다.',
      mv: ['${'$'}184B', '+42%', '78%', '12'],
      ml: ['시장 규모', '전년 대비 성장률', '도입률', '주요 시장'],
      bbL: '대외비', bbR: '슬라이드 1 / 24'
    },
    ja: {
      eyebrow: '年次報告書 2026',
      title: 'グローバル市場動向と成長戦略',
      subtitle: '新興機会の分析と持続可能な成長戦略。',
      body: 'AI駆動の自動化がグローバル企業の競争構造を変えています。',
      mv: ['${'$'}184B', '+42%', '78%', '12'],
      ml: ['市場規模', '前年比成長率', '導入率', '主要市場'],
      bbL: '社外秘', bbR: 'スライド 1 / 24'
    },
    zh: {
      eyebrow: '年度报告 2026',
      title: '全球市场趋势与增长战略',
      subtitle: '针对主要地区与行业领域的新兴机遇进行深入分析，并提出实现可持续增长的战略路线图。',
      body: 'AI驱动的自动化正在从根本上重塑全球企业竞争格局。',
      mv: ['${'$'}184B', '+42%', '78%', '12'],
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

    /** 섹션 로드. 비었거나 실패하면 null */
    private fun loadSection(section: String, key: String): String? =
        try { GovernorPrompt.loadSection(section, key).takeIf { it.isNotBlank() } } catch (_: Exception) { null }

}
