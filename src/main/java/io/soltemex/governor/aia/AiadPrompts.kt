/*
 * Holds the built-in design-system text for generated documents: a component catalog, a
 * design-token list, composition rules, a full stylesheet with fourteen color themes, and a guide
 * that maps content mood to themes. Each public getter first asks GovernorPrompt.loadSection for a
 * section of the same name under the "aiad-sections" category, and returns the built-in string
 * when the lookup is blank or throws. This object keeps no copy of what a lookup returns, so every
 * getter call runs the lookup again. getCssTemplateDefault is the only accessor that skips the
 * lookup. The five sections are resolved independently of one another.
 */
package io.soltemex.governor.aia

import io.soltemex.governor.GovernorPrompt

/**
 * AIAD Prompts — document design system
 *
 * Contains only UI/UX knowledge: components, tokens, templates, themes, composition rules.
 *
 * Named (aiad-sections):
 *   AIAD_COMPONENT_CATALOG  — atoms/molecules/organisms + composition patterns
 *   AIAD_DESIGN_TOKENS      — CSS custom properties spec
 *   AIAD_COMPOSITION_RULES  — 10 composition rules
 *   AIAD_CSS_TEMPLATE       — 14 themes + full component CSS
 *   AIAD_THEME_GUIDE        — theme guide by content mood
 */
object AiadPrompts {

    // ================================================================
    // Component Catalog — Atoms, Molecules, Organisms
    // ================================================================

    private val componentCatalog: String = """## AIAD Component System — Usage Guide

### Atoms (a-*) — inline text-level elements
- a-h1, a-h2, a-h3, a-h4: Headings with display font, responsive sizes (clamp-based)
- a-p, a-p-sm, a-p-lg: Paragraphs with secondary text color, controlled max-width
- a-stat + a-stat-lg/md/sm: Large mono-font numbers for KPIs. a-stat-unit for unit labels below
- a-eyebrow: Uppercase tiny label (11px, letter-spacing:3px) for section categories and card labels
- a-tag + a-tag-{accent,accent2,amber,red,green,purple}: Colored pill badges for categorization
- a-grade + a-grade-{a,b,c,d}: Evaluation badges (A=green, B=blue, C=amber, D=red)
- a-bar-bg + a-bar-fill: Horizontal progress bar (set width% on a-bar-fill via inline style)
- a-divider: Thin separator line

### Molecules (m-*) — self-contained UI blocks
- m-card + m-card-{accent,accent2,amber,red,green,purple}: Card with colored top border. Contains a-eyebrow + a-h4 + a-p or ul
- m-kpi: Centered stat card for KPI strips. Contains a-stat + a-stat-unit
- m-callout, m-callout-warn, m-callout-danger: Insight/warning box with colored left border. Contains a-eyebrow + a-p
- m-score-row: Label + progress bar + value row. Contains m-score-label + a-bar-bg > a-bar-fill + m-score-val
- m-pipeline: Horizontal node-arrow-node flow. Contains m-pipe-node (m-pipe-node-t + m-pipe-node-d) + m-pipe-arrow
- m-timeline-item: Vertical timeline node. Contains m-timeline-marker (m-timeline-dot + m-timeline-line) + m-timeline-body
- m-check-item: Checklist row. Contains m-check-box (add .checked class) + m-check-text
- m-table-wrap + m-table: Styled data table with uppercase headers. Use a-grade in cells for evaluation badges

### Organisms (o-*) — page-level layout containers
- o-container: Max-width centered wrapper — the A4 text width (159.2mm ≈ 602px of content), so the page breaks lines exactly like the Word/PDF export
- o-section + o-section-header: Content section with heading area, border-bottom separator
- o-hero: Full-width hero with a-eyebrow + a-h1 + a-p-lg + o-hero-tags (flex row of a-tag items)
- o-card-grid + o-card-grid-{2,3,4}: Responsive grid of m-card items (collapses below 720px)
- o-kpi-strip + o-kpi-strip-{3,4,5}: Row of m-kpi cards (collapses to 2-col below 640px)
- o-two-col: Equal two-column layout (collapses below 640px)
- o-content-panel + o-content-panel-side: Main content + 280px sidebar panel
- o-score-panel: Container for m-score-row items
- o-verdict: Do/Don't comparison with o-verdict-do + o-verdict-dont containing m-card
- o-timeline: Wrapper for m-timeline-item sequence
- o-checklist: Container for m-check-item list

### Composition patterns (mix freely within sections)
- Hero: o-hero > a-eyebrow + a-h1 + a-p-lg + o-hero-tags > a-tag*
- KPI row: o-kpi-strip > m-kpi > a-stat + a-stat-unit
- Card grid: o-card-grid > m-card > a-eyebrow + a-h4 + a-p + ul
- Score panel: o-score-panel > m-score-row* (each: m-score-label + a-bar-bg > a-bar-fill + m-score-val)
- Data table: m-table-wrap > m-table > thead + tbody (use a-grade in cells)
- Insight box: m-callout > a-eyebrow + a-p
- Pipeline: m-pipeline > (m-pipe-node + m-pipe-arrow)*
- Timeline: o-timeline > m-timeline-item* (each: m-timeline-marker + m-timeline-body)

### Theme switcher (include in every document)
- .theme-bar > .theme-bar-inner > .theme-bar-label + .theme-btn* (add .active to current)
- Wire up with: btn.onclick = () => document.documentElement.setAttribute('data-aiad-theme', name)""".trimIndent()

    // ================================================================
    // Design Tokens
    // ================================================================

    private val designTokens: String = """## AIAD Design Tokens (CSS Custom Properties)

All styling uses --aiad-* prefixed CSS variables. Zero hardcoded color/spacing values in components.

### Background depth (5 levels)
--aiad-bg-0 (deepest, body), --aiad-bg-1 (nav/bars), --aiad-bg-2 (cards/surfaces),
--aiad-bg-3 (insets/alt surfaces), --aiad-bg-4 (hover/highlights)
--aiad-card-bg (alias for bg-2)

### Text hierarchy (3 levels)
--aiad-tx (primary), --aiad-tx-2 (secondary/body), --aiad-tx-3 (muted/labels)

### Borders
--aiad-border (default), --aiad-border-h (hover/active)

### Semantic colors (7 colors + 6 semi-transparent backgrounds)
--aiad-accent, --aiad-accent-2 (dual accent system)
--aiad-amber, --aiad-red, --aiad-green, --aiad-purple, --aiad-pink
--aiad-accent-bg, --aiad-accent2-bg, --aiad-amber-bg, --aiad-red-bg, --aiad-green-bg, --aiad-purple-bg

### Typography
--aiad-font-display (headings), --aiad-font-body (text), --aiad-font-mono (stats/code)

### Spacing scale
--aiad-space-xs (4px), --aiad-space-sm (8px), --aiad-space-md (16px),
--aiad-space-lg (24px), --aiad-space-xl (40px), --aiad-space-2xl (56px)

### Shape
--aiad-radius-sm (3px), --aiad-radius-md (8px), --aiad-radius-lg (12px)
--aiad-shadow (theme-dependent, none for dark themes)
--aiad-maxw (658px container = A4 text width 602px + 28px side padding)""".trimIndent()

    // ================================================================
    // Composition Rules
    // ================================================================

    private val compositionRules: String = """## AIAD Composition Rules

1. Mix components within sections: A section can contain o-kpi-strip + o-card-grid + m-callout + m-table — combine freely
2. No Triple Repeat: Never use the same organism layout 3 times consecutively
3. Eyebrow Everything: Use a-eyebrow on every o-section-header and inside m-card for category labels
4. Tag for Categories: Use a-tag with color variants for classification labels in heroes and cards
5. Grade for Evaluation: Use a-grade (a/b/c/d) in table cells and comparison contexts
6. Callout for Insights: Every 2-3 sections, insert m-callout highlighting a key takeaway
7. Data Density: Include at least one m-table or o-score-panel per document for quantitative depth
8. Hero First: Document opens with o-hero (eyebrow + h1 + subtitle + tags)
9. Score panels need at least 4 m-score-row items for visual impact
10. Color Variety: Distribute card border colors (accent, accent2, amber, green, purple) — never use same color 3 times consecutively""".trimIndent()

    // ================================================================
    // CSS Template — 14 themes + component CSS
    // ================================================================

    private val cssTemplate: String = """/* ============================================================
   AIAD DESIGN TOKENS
   All components reference tokens only. Zero hardcoded values.
   ============================================================ */

/* --- THEME: MIDNIGHT (default dark) --- */
:root,:root[data-aiad-theme="midnight"] {
  --aiad-bg-0:#1A1E30;--aiad-bg-1:#151828;--aiad-bg-2:#252A3E;--aiad-bg-3:#2E3348;--aiad-bg-4:#383E52;
  --aiad-border:#2E3348;--aiad-border-h:#404860;
  --aiad-tx:#E0E4EE;--aiad-tx-2:#8890A8;--aiad-tx-3:#606880;
  --aiad-accent:#6B8AFF;--aiad-accent-2:#50C8E8;
  --aiad-amber:#f0a030;--aiad-red:#e85454;--aiad-green:#45c280;--aiad-purple:#9b6ef5;--aiad-pink:#e06090;
  --aiad-accent-bg:rgba(107,138,255,0.12);--aiad-accent2-bg:rgba(80,200,232,0.12);
  --aiad-amber-bg:rgba(240,160,48,0.10);--aiad-red-bg:rgba(232,84,84,0.08);
  --aiad-green-bg:rgba(69,194,128,0.10);--aiad-purple-bg:rgba(155,110,245,0.10);
  --aiad-shadow:none;--aiad-card-bg:var(--aiad-bg-2);
  --aiad-radius-sm:3px;--aiad-radius-md:8px;--aiad-radius-lg:12px;
  --aiad-font-display:'Inter','Helvetica Neue',system-ui,sans-serif;
  --aiad-font-body:'Inter','Helvetica Neue',system-ui,sans-serif;
  --aiad-font-mono:'SF Mono','Cascadia Code','Consolas',monospace;
  --aiad-space-xs:4px;--aiad-space-sm:8px;--aiad-space-md:16px;
  --aiad-space-lg:24px;--aiad-space-xl:40px;--aiad-space-2xl:56px;
  --aiad-maxw:658px;   /* 10/25: A4·Word 기본 여백(2.54cm)의 본문 폭 159.2mm ≈ 602px + 좌우 28px — 화면 줄바꿈을 Word·PDF 와 맞춤(전에는 1080px, 문단만 720px 이라 오른쪽 1/3 이 비었다) */
}

/* --- THEME: WHITE (clean neutral) --- */
:root[data-aiad-theme="white"],:root[data-theme="light"] {
  --aiad-bg-0:#FFFFFF;--aiad-bg-1:#F4F4F5;--aiad-bg-2:#FAFAFA;--aiad-bg-3:#F0F0F2;--aiad-bg-4:#E8E8EA;
  --aiad-border:#E4E4E7;--aiad-border-h:#D0D0D4;
  --aiad-tx:#18181B;--aiad-tx-2:#52525B;--aiad-tx-3:#A1A1AA;
  --aiad-accent:#2563EB;--aiad-accent-2:#0891B2;
  --aiad-amber:#D97706;--aiad-red:#DC2626;--aiad-green:#16A34A;--aiad-purple:#7C3AED;--aiad-pink:#DB2777;
  --aiad-accent-bg:rgba(37,99,235,0.07);--aiad-accent2-bg:rgba(8,145,178,0.07);
  --aiad-amber-bg:rgba(217,119,6,0.07);--aiad-red-bg:rgba(220,38,38,0.05);
  --aiad-green-bg:rgba(22,163,74,0.07);--aiad-purple-bg:rgba(124,58,237,0.07);
  --aiad-shadow:0 1px 3px rgba(0,0,0,0.06);--aiad-card-bg:var(--aiad-bg-2);
}

/* --- THEME: PEARL (warm white) --- */
:root[data-aiad-theme="pearl"] {
  --aiad-bg-0:#FFFFFF;--aiad-bg-1:#F5F3F0;--aiad-bg-2:#FAF9F7;--aiad-bg-3:#F0EEEB;--aiad-bg-4:#E8E5E0;
  --aiad-border:#E7E5E4;--aiad-border-h:#D4D0CC;
  --aiad-tx:#1C1917;--aiad-tx-2:#57534E;--aiad-tx-3:#A8A29E;
  --aiad-accent:#B45309;--aiad-accent-2:#0F766E;
  --aiad-amber:#B45309;--aiad-red:#B91C1C;--aiad-green:#15803D;--aiad-purple:#6D28D9;--aiad-pink:#BE185D;
  --aiad-accent-bg:rgba(180,83,9,0.07);--aiad-accent2-bg:rgba(15,118,110,0.07);
  --aiad-amber-bg:rgba(180,83,9,0.07);--aiad-red-bg:rgba(185,28,28,0.05);
  --aiad-green-bg:rgba(21,128,61,0.07);--aiad-purple-bg:rgba(109,40,217,0.07);
  --aiad-shadow:0 1px 3px rgba(0,0,0,0.05);--aiad-card-bg:var(--aiad-bg-2);
}

/* --- THEME: MONO (white monochrome) --- */
:root[data-aiad-theme="mono"] {
  --aiad-bg-0:#FFFFFF;--aiad-bg-1:#F0F0F0;--aiad-bg-2:#FAFAFA;--aiad-bg-3:#EBEBEB;--aiad-bg-4:#E0E0E0;
  --aiad-border:#DEDEDE;--aiad-border-h:#C8C8C8;
  --aiad-tx:#1A1A1A;--aiad-tx-2:#555555;--aiad-tx-3:#999999;
  --aiad-accent:#333333;--aiad-accent-2:#888888;
  --aiad-amber:#8A6D00;--aiad-red:#8B0000;--aiad-green:#1A6B1A;--aiad-purple:#4A2A8A;--aiad-pink:#8B1A5A;
  --aiad-accent-bg:rgba(51,51,51,0.06);--aiad-accent2-bg:rgba(136,136,136,0.06);
  --aiad-amber-bg:rgba(138,109,0,0.06);--aiad-red-bg:rgba(139,0,0,0.05);
  --aiad-green-bg:rgba(26,107,26,0.06);--aiad-purple-bg:rgba(74,42,138,0.06);
  --aiad-shadow:0 1px 3px rgba(0,0,0,0.05);--aiad-card-bg:var(--aiad-bg-2);
}

/* --- THEME: PAPER (warm beige) --- */
:root[data-aiad-theme="paper"] {
  --aiad-bg-0:#F2EBE0;--aiad-bg-1:#E8E0D4;--aiad-bg-2:#FFFFFF;--aiad-bg-3:#F0E8DC;--aiad-bg-4:#E4DCD0;
  --aiad-border:#E0D8CC;--aiad-border-h:#CCC4B8;
  --aiad-tx:#2C2520;--aiad-tx-2:#78706A;--aiad-tx-3:#A09890;
  --aiad-accent:#C0825A;--aiad-accent-2:#5A8A7A;
  --aiad-amber:#B87A10;--aiad-red:#A03028;--aiad-green:#2A7A48;--aiad-purple:#5A3A9A;--aiad-pink:#A03860;
  --aiad-accent-bg:rgba(192,130,90,0.10);--aiad-accent2-bg:rgba(90,138,122,0.10);
  --aiad-amber-bg:rgba(184,122,16,0.08);--aiad-red-bg:rgba(160,48,40,0.06);
  --aiad-green-bg:rgba(42,122,72,0.08);--aiad-purple-bg:rgba(90,58,154,0.08);
  --aiad-shadow:0 1px 3px rgba(0,0,0,0.06);--aiad-card-bg:var(--aiad-bg-2);
}

/* --- THEME: IVORY (warm golden) --- */
:root[data-aiad-theme="ivory"] {
  --aiad-bg-0:#EDE5D0;--aiad-bg-1:#E0D8C4;--aiad-bg-2:#FBF8F0;--aiad-bg-3:#E8E0CC;--aiad-bg-4:#DCD4C0;
  --aiad-border:#D8CEB8;--aiad-border-h:#C8BEA8;
  --aiad-tx:#2A2520;--aiad-tx-2:#7A7068;--aiad-tx-3:#A09888;
  --aiad-accent:#B08840;--aiad-accent-2:#6A7A58;
  --aiad-amber:#B88818;--aiad-red:#A83828;--aiad-green:#3A7A3A;--aiad-purple:#6A4A8A;--aiad-pink:#A04060;
  --aiad-accent-bg:rgba(176,136,64,0.10);--aiad-accent2-bg:rgba(106,122,88,0.10);
  --aiad-amber-bg:rgba(184,136,24,0.08);--aiad-red-bg:rgba(168,56,40,0.06);
  --aiad-green-bg:rgba(58,122,58,0.08);--aiad-purple-bg:rgba(106,74,138,0.08);
  --aiad-shadow:0 1px 3px rgba(0,0,0,0.06);--aiad-card-bg:var(--aiad-bg-2);
}

/* --- THEME: FROST (cool blue) --- */
:root[data-aiad-theme="frost"] {
  --aiad-bg-0:#E0EAF5;--aiad-bg-1:#D0DEF0;--aiad-bg-2:#F5F8FC;--aiad-bg-3:#D8E4F0;--aiad-bg-4:#CCd8E8;
  --aiad-border:#C8D6E8;--aiad-border-h:#B0C0D0;
  --aiad-tx:#1E2A38;--aiad-tx-2:#5A6878;--aiad-tx-3:#8898A8;
  --aiad-accent:#3B78B8;--aiad-accent-2:#2AAA8A;
  --aiad-amber:#C09020;--aiad-red:#C04040;--aiad-green:#2A8A58;--aiad-purple:#5A4AAA;--aiad-pink:#B04080;
  --aiad-accent-bg:rgba(59,120,184,0.10);--aiad-accent2-bg:rgba(42,170,138,0.10);
  --aiad-amber-bg:rgba(192,144,32,0.07);--aiad-red-bg:rgba(192,64,64,0.05);
  --aiad-green-bg:rgba(42,138,88,0.07);--aiad-purple-bg:rgba(90,74,170,0.07);
  --aiad-shadow:0 1px 4px rgba(0,0,0,0.05);--aiad-card-bg:var(--aiad-bg-2);
}

/* --- THEME: BLOOM (soft pink) --- */
:root[data-aiad-theme="bloom"] {
  --aiad-bg-0:#F5DCE8;--aiad-bg-1:#EAD0DE;--aiad-bg-2:#FFF5FA;--aiad-bg-3:#F0D4E0;--aiad-bg-4:#E4C8D4;
  --aiad-border:#E0C8D8;--aiad-border-h:#D0B8C8;
  --aiad-tx:#2E2028;--aiad-tx-2:#7A6070;--aiad-tx-3:#A08898;
  --aiad-accent:#C85888;--aiad-accent-2:#8868B0;
  --aiad-amber:#B87A20;--aiad-red:#B83848;--aiad-green:#3A8A50;--aiad-purple:#7A50B0;--aiad-pink:#C04878;
  --aiad-accent-bg:rgba(200,88,136,0.10);--aiad-accent2-bg:rgba(136,104,176,0.10);
  --aiad-amber-bg:rgba(184,122,32,0.08);--aiad-red-bg:rgba(184,56,72,0.06);
  --aiad-green-bg:rgba(58,138,80,0.08);--aiad-purple-bg:rgba(122,80,176,0.08);
  --aiad-shadow:0 1px 3px rgba(0,0,0,0.05);--aiad-card-bg:var(--aiad-bg-2);
}

/* --- THEME: SAGE (green) --- */
:root[data-aiad-theme="sage"] {
  --aiad-bg-0:#DCE8D2;--aiad-bg-1:#D0DEC6;--aiad-bg-2:#F2F8EE;--aiad-bg-3:#D4E0CA;--aiad-bg-4:#C8D8BC;
  --aiad-border:#C8D8C0;--aiad-border-h:#B4C8AA;
  --aiad-tx:#1E2A1E;--aiad-tx-2:#5A6A58;--aiad-tx-3:#88988A;
  --aiad-accent:#4A8A50;--aiad-accent-2:#7A6840;
  --aiad-amber:#A07818;--aiad-red:#A03830;--aiad-green:#3A8A48;--aiad-purple:#5A4A8A;--aiad-pink:#A04068;
  --aiad-accent-bg:rgba(74,138,80,0.10);--aiad-accent2-bg:rgba(122,104,64,0.10);
  --aiad-amber-bg:rgba(160,120,24,0.08);--aiad-red-bg:rgba(160,56,48,0.06);
  --aiad-green-bg:rgba(58,138,72,0.08);--aiad-purple-bg:rgba(90,74,138,0.08);
  --aiad-shadow:0 1px 3px rgba(0,0,0,0.05);--aiad-card-bg:var(--aiad-bg-2);
}

/* --- THEME: NEON (purple) --- */
:root[data-aiad-theme="neon"] {
  --aiad-bg-0:#E8DEF5;--aiad-bg-1:#DCD2EA;--aiad-bg-2:#F8F5FF;--aiad-bg-3:#E0D6F0;--aiad-bg-4:#D4C8E4;
  --aiad-border:#D0C8E0;--aiad-border-h:#BEB4D0;
  --aiad-tx:#22202E;--aiad-tx-2:#6A6080;--aiad-tx-3:#9088A0;
  --aiad-accent:#7C5CFC;--aiad-accent-2:#E05A9C;
  --aiad-amber:#C09020;--aiad-red:#C04040;--aiad-green:#3A8A58;--aiad-purple:#6A48C0;--aiad-pink:#C04888;
  --aiad-accent-bg:rgba(124,92,252,0.10);--aiad-accent2-bg:rgba(224,90,156,0.10);
  --aiad-amber-bg:rgba(192,144,32,0.07);--aiad-red-bg:rgba(192,64,64,0.05);
  --aiad-green-bg:rgba(58,138,88,0.07);--aiad-purple-bg:rgba(106,72,192,0.08);
  --aiad-shadow:0 1px 3px rgba(0,0,0,0.05);--aiad-card-bg:var(--aiad-bg-2);
}

/* --- THEME: OCEAN (cyan/teal) --- */
:root[data-aiad-theme="ocean"] {
  --aiad-bg-0:#D5ECF0;--aiad-bg-1:#C8E0E8;--aiad-bg-2:#F0F8FA;--aiad-bg-3:#CCE4EA;--aiad-bg-4:#C0D8E0;
  --aiad-border:#C0D8E0;--aiad-border-h:#A8C8D4;
  --aiad-tx:#1A2A35;--aiad-tx-2:#4A6878;--aiad-tx-3:#7A98A8;
  --aiad-accent:#1B6CA8;--aiad-accent-2:#20A090;
  --aiad-amber:#B88820;--aiad-red:#B84040;--aiad-green:#2A8A58;--aiad-purple:#5A4AAA;--aiad-pink:#B04080;
  --aiad-accent-bg:rgba(27,108,168,0.10);--aiad-accent2-bg:rgba(32,160,144,0.10);
  --aiad-amber-bg:rgba(184,136,32,0.07);--aiad-red-bg:rgba(184,64,64,0.05);
  --aiad-green-bg:rgba(42,138,88,0.07);--aiad-purple-bg:rgba(90,74,170,0.07);
  --aiad-shadow:0 1px 4px rgba(0,0,0,0.05);--aiad-card-bg:var(--aiad-bg-2);
}

/* --- THEME: EMBER (warm brown) --- */
:root[data-aiad-theme="ember"] {
  --aiad-bg-0:#F5DCC8;--aiad-bg-1:#EAD0BC;--aiad-bg-2:#FFF8F0;--aiad-bg-3:#F0D4BE;--aiad-bg-4:#E4C8B0;
  --aiad-border:#E0D0C0;--aiad-border-h:#D0C0AE;
  --aiad-tx:#2E2018;--aiad-tx-2:#7A6858;--aiad-tx-3:#A89888;
  --aiad-accent:#D06030;--aiad-accent-2:#C8A030;
  --aiad-amber:#C08820;--aiad-red:#B84030;--aiad-green:#3A8A48;--aiad-purple:#7A5090;--aiad-pink:#B04868;
  --aiad-accent-bg:rgba(208,96,48,0.10);--aiad-accent2-bg:rgba(200,160,48,0.10);
  --aiad-amber-bg:rgba(192,136,32,0.08);--aiad-red-bg:rgba(184,64,48,0.06);
  --aiad-green-bg:rgba(58,138,72,0.08);--aiad-purple-bg:rgba(122,80,144,0.08);
  --aiad-shadow:0 1px 3px rgba(0,0,0,0.05);--aiad-card-bg:var(--aiad-bg-2);
}

/* --- THEME: LAVENDER (soft purple) --- */
:root[data-aiad-theme="lavender"] {
  --aiad-bg-0:#E2D5F0;--aiad-bg-1:#D6C8E4;--aiad-bg-2:#F8F2FF;--aiad-bg-3:#DCD0EA;--aiad-bg-4:#D0C4DE;
  --aiad-border:#D0C4E0;--aiad-border-h:#BEB0D0;
  --aiad-tx:#2A2038;--aiad-tx-2:#6A5878;--aiad-tx-3:#908098;
  --aiad-accent:#8058B8;--aiad-accent-2:#B858A0;
  --aiad-amber:#C09020;--aiad-red:#B84040;--aiad-green:#3A8A58;--aiad-purple:#7A58C0;--aiad-pink:#B84880;
  --aiad-accent-bg:rgba(128,88,184,0.10);--aiad-accent2-bg:rgba(184,88,160,0.10);
  --aiad-amber-bg:rgba(192,144,32,0.07);--aiad-red-bg:rgba(184,64,64,0.05);
  --aiad-green-bg:rgba(58,138,88,0.07);--aiad-purple-bg:rgba(122,88,192,0.07);
  --aiad-shadow:0 1px 3px rgba(0,0,0,0.05);--aiad-card-bg:var(--aiad-bg-2);
}

/* --- THEME: NOIR (pure dark) --- */
:root[data-aiad-theme="noir"] {
  --aiad-bg-0:#141418;--aiad-bg-1:#101014;--aiad-bg-2:#1E1E24;--aiad-bg-3:#2A2A30;--aiad-bg-4:#343438;
  --aiad-border:#2A2A30;--aiad-border-h:#3A3A42;
  --aiad-tx:#E8E8E8;--aiad-tx-2:#888888;--aiad-tx-3:#555555;
  --aiad-accent:#FFFFFF;--aiad-accent-2:#666666;
  --aiad-amber:#F0C040;--aiad-red:#FF5050;--aiad-green:#50E080;--aiad-purple:#B090FF;--aiad-pink:#FF6090;
  --aiad-accent-bg:rgba(255,255,255,0.08);--aiad-accent2-bg:rgba(102,102,102,0.08);
  --aiad-amber-bg:rgba(240,192,64,0.08);--aiad-red-bg:rgba(255,80,80,0.06);
  --aiad-green-bg:rgba(80,224,128,0.06);--aiad-purple-bg:rgba(176,144,255,0.06);
  --aiad-shadow:none;--aiad-card-bg:var(--aiad-bg-2);
}

/* Override for native dark/light if no explicit aiad theme */
@media(prefers-color-scheme:light){
  :root:not([data-aiad-theme]){
    --aiad-bg-0:#FFFFFF;--aiad-bg-1:#F4F4F5;--aiad-bg-2:#FAFAFA;--aiad-bg-3:#F0F0F2;--aiad-bg-4:#E8E8EA;
    --aiad-border:#E4E4E7;--aiad-border-h:#D0D0D4;
    --aiad-tx:#18181B;--aiad-tx-2:#52525B;--aiad-tx-3:#A1A1AA;
    --aiad-accent:#2563EB;--aiad-accent-2:#0891B2;
    --aiad-amber:#D97706;--aiad-red:#DC2626;--aiad-green:#16A34A;--aiad-purple:#7C3AED;--aiad-pink:#DB2777;
    --aiad-accent-bg:rgba(37,99,235,0.07);--aiad-accent2-bg:rgba(8,145,178,0.07);
    --aiad-amber-bg:rgba(217,119,6,0.07);--aiad-red-bg:rgba(220,38,38,0.05);
    --aiad-green-bg:rgba(22,163,74,0.07);--aiad-purple-bg:rgba(124,58,237,0.07);
    --aiad-shadow:0 1px 3px rgba(0,0,0,0.06);--aiad-card-bg:var(--aiad-bg-2);
  }
}
:root[data-theme="dark"]:not([data-aiad-theme]){
  --aiad-bg-0:#1A1E30;--aiad-bg-1:#151828;--aiad-bg-2:#252A3E;--aiad-bg-3:#2E3348;--aiad-bg-4:#383E52;
  --aiad-border:#2E3348;--aiad-border-h:#404860;
  --aiad-tx:#E0E4EE;--aiad-tx-2:#8890A8;--aiad-tx-3:#606880;
  --aiad-accent:#6B8AFF;--aiad-accent-2:#50C8E8;
  --aiad-amber:#f0a030;--aiad-red:#e85454;--aiad-green:#45c280;--aiad-purple:#9b6ef5;--aiad-pink:#e06090;
  --aiad-accent-bg:rgba(107,138,255,0.12);--aiad-accent2-bg:rgba(80,200,232,0.12);
  --aiad-amber-bg:rgba(240,160,48,0.10);--aiad-red-bg:rgba(232,84,84,0.08);
  --aiad-green-bg:rgba(69,194,128,0.10);--aiad-purple-bg:rgba(155,110,245,0.10);
  --aiad-shadow:none;--aiad-card-bg:var(--aiad-bg-2);
}

/* ============================================================
   ENGINE BRIDGE — chart/diagram/code 엔진이 읽는 변수명 alias
   ============================================================ */
:root,[data-aiad-theme]{
  --aiad-text:var(--aiad-tx);
  --aiad-text-secondary:var(--aiad-tx-2);
  --aiad-surface:var(--aiad-card-bg);
  --aiad-accent-alt:var(--aiad-accent-2);
  --aiad-bg:var(--aiad-bg-0);
}
/* code highlight — dark default (One Dark) */
:root{
  --aiad-code-kw:#c678dd;--aiad-code-st:#98c379;--aiad-code-cm:#5c6370;
  --aiad-code-nu:#d19a66;--aiad-code-fn:#61afef;--aiad-code-op:#56b6c2;--aiad-code-at:#e06c75;
}
/* code highlight — light themes */
:root[data-aiad-theme="white"],:root[data-aiad-theme="pearl"],:root[data-aiad-theme="mono"],:root[data-aiad-theme="paper"],:root[data-aiad-theme="ivory"],:root[data-aiad-theme="frost"],:root[data-aiad-theme="bloom"],:root[data-aiad-theme="sage"],:root[data-aiad-theme="neon"],:root[data-aiad-theme="ocean"],:root[data-aiad-theme="ember"],:root[data-aiad-theme="lavender"],:root[data-theme="light"]{
  --aiad-code-kw:#7c3aed;--aiad-code-st:#16803c;--aiad-code-cm:#8899aa;
  --aiad-code-nu:#b45309;--aiad-code-fn:#2563eb;--aiad-code-op:#0d7377;--aiad-code-at:#dc2626;
}

/* ============================================================
   RESET + BASE
   ============================================================ */
*{margin:0;padding:0;box-sizing:border-box}
body{
  background:var(--aiad-bg-0);color:var(--aiad-tx);
  font-family:var(--aiad-font-body);font-size:14.5px;line-height:1.7;
  -webkit-font-smoothing:antialiased;
}

/* ============================================================
   ATOMS
   ============================================================ */
.a-h1{font-family:var(--aiad-font-display);font-size:clamp(30px,5vw,44px);font-weight:800;line-height:1.12;letter-spacing:-0.5px;color:var(--aiad-tx)}
.a-h2{font-family:var(--aiad-font-display);font-size:clamp(22px,3.5vw,30px);font-weight:700;line-height:1.25;color:var(--aiad-tx)}
.a-h3{font-size:17px;font-weight:700;line-height:1.35;color:var(--aiad-tx)}
.a-h4{font-size:14px;font-weight:700;line-height:1.4;color:var(--aiad-tx)}

.a-p{font-size:14.5px;color:var(--aiad-tx-2);line-height:1.7;max-width:720px}
.a-p-sm{font-size:13px;color:var(--aiad-tx-2);line-height:1.6}
.a-p-lg{font-size:16px;color:var(--aiad-tx-2);line-height:1.6;max-width:640px}

.a-stat{font-family:var(--aiad-font-mono);font-weight:800;color:var(--aiad-accent);line-height:1.2}
.a-stat-lg{font-size:32px}
.a-stat-md{font-size:24px}
.a-stat-sm{font-size:18px}
.a-stat-unit{font-size:12px;color:var(--aiad-tx-3);margin-top:var(--aiad-space-xs);font-family:var(--aiad-font-body);font-weight:400}

.a-eyebrow{font-size:11px;font-weight:700;letter-spacing:3px;text-transform:uppercase;color:var(--aiad-accent-2)}

.a-tag{display:inline-block;font-size:10px;font-weight:700;letter-spacing:0.5px;padding:3px 8px;border-radius:var(--aiad-radius-sm)}
.a-tag-accent{background:var(--aiad-accent-bg);color:var(--aiad-accent)}
.a-tag-accent2{background:var(--aiad-accent2-bg);color:var(--aiad-accent-2)}
.a-tag-amber{background:var(--aiad-amber-bg);color:var(--aiad-amber)}
.a-tag-red{background:var(--aiad-red-bg);color:var(--aiad-red)}
.a-tag-green{background:var(--aiad-green-bg);color:var(--aiad-green)}
.a-tag-purple{background:var(--aiad-purple-bg);color:var(--aiad-purple)}

.a-grade{display:inline-block;font-size:10px;font-weight:700;padding:2px 7px;border-radius:var(--aiad-radius-sm);font-family:var(--aiad-font-mono)}
.a-grade-a{background:var(--aiad-green-bg);color:var(--aiad-green)}
.a-grade-b{background:var(--aiad-accent-bg);color:var(--aiad-accent)}
.a-grade-c{background:var(--aiad-amber-bg);color:var(--aiad-amber)}
.a-grade-d{background:var(--aiad-red-bg);color:var(--aiad-red)}

.a-divider{border:none;border-top:1px solid var(--aiad-border);margin:var(--aiad-space-xl) 0}

.a-bar-bg{height:7px;background:var(--aiad-bg-3);border-radius:4px;overflow:hidden;flex:1}
.a-bar-fill{height:100%;border-radius:4px}

/* ============================================================
   MOLECULES
   ============================================================ */
.m-card{background:var(--aiad-card-bg);border:1px solid var(--aiad-border);border-radius:var(--aiad-radius-md);padding:var(--aiad-space-lg);box-shadow:var(--aiad-shadow)}
.m-card-accent{border-top:3px solid var(--aiad-accent)}
.m-card-accent2{border-top:3px solid var(--aiad-accent-2)}
.m-card-amber{border-top:3px solid var(--aiad-amber)}
.m-card-red{border-top:3px solid var(--aiad-red)}
.m-card-green{border-top:3px solid var(--aiad-green)}
.m-card-purple{border-top:3px solid var(--aiad-purple)}
.m-card .a-eyebrow{margin-bottom:var(--aiad-space-sm);font-size:10px;letter-spacing:2px;color:var(--aiad-tx-3)}
.m-card .a-h4{margin-bottom:var(--aiad-space-sm)}
.m-card ul{list-style:none;padding:0}
.m-card li{font-size:13px;color:var(--aiad-tx-2);line-height:1.6;padding:3px 0 3px 14px;position:relative}
.m-card li::before{content:'·';position:absolute;left:3px;color:var(--aiad-tx-3);font-weight:700}

.m-kpi{background:var(--aiad-card-bg);border:1px solid var(--aiad-border);border-radius:var(--aiad-radius-md);padding:var(--aiad-space-lg);text-align:center;box-shadow:var(--aiad-shadow)}

.m-callout{background:var(--aiad-bg-2);border-left:3px solid var(--aiad-accent-2);padding:var(--aiad-space-md) var(--aiad-space-lg);border-radius:0 var(--aiad-radius-md) var(--aiad-radius-md) 0}
.m-callout-warn{border-left-color:var(--aiad-amber)}
.m-callout-danger{border-left-color:var(--aiad-red)}
.m-callout .a-eyebrow{margin-bottom:var(--aiad-space-xs);color:var(--aiad-accent-2)}
.m-callout-warn .a-eyebrow{color:var(--aiad-amber)}
.m-callout-danger .a-eyebrow{color:var(--aiad-red)}

.m-score-row{display:flex;align-items:center;gap:10px;margin-bottom:var(--aiad-space-sm)}
.m-score-label{font-size:12px;color:var(--aiad-tx-2);width:110px;flex-shrink:0;text-align:right}
.m-score-val{font-family:var(--aiad-font-mono);font-size:11px;color:var(--aiad-tx-3);width:32px;flex-shrink:0}

.m-pipeline{display:flex;align-items:center;gap:0;padding:var(--aiad-space-lg);background:var(--aiad-card-bg);border:1px solid var(--aiad-border);border-radius:var(--aiad-radius-md);overflow-x:auto;box-shadow:var(--aiad-shadow)}
.m-pipe-node{flex-shrink:0;text-align:center;padding:10px 18px;background:var(--aiad-bg-3);border:1px solid var(--aiad-border-h);border-radius:6px;min-width:110px}
.m-pipe-node-t{font-size:12px;font-weight:700;color:var(--aiad-tx)}
.m-pipe-node-d{font-size:10px;color:var(--aiad-tx-3)}
.m-pipe-arrow{flex-shrink:0;width:36px;text-align:center;color:var(--aiad-tx-3);font-size:16px}

.m-timeline-item{display:flex;gap:var(--aiad-space-md);align-items:flex-start}
.m-timeline-marker{display:flex;flex-direction:column;align-items:center;flex-shrink:0;width:20px}
.m-timeline-dot{width:10px;height:10px;border-radius:50%;background:var(--aiad-accent);flex-shrink:0}
.m-timeline-line{width:2px;flex:1;background:var(--aiad-border);min-height:24px}
.m-timeline-body{padding-bottom:var(--aiad-space-lg)}

.m-check-item{display:flex;align-items:flex-start;gap:10px;padding:var(--aiad-space-sm) 0}
.m-check-box{width:16px;height:16px;border:2px solid var(--aiad-border-h);border-radius:3px;flex-shrink:0;margin-top:2px;display:flex;align-items:center;justify-content:center}
.m-check-box.checked{background:var(--aiad-accent);border-color:var(--aiad-accent)}
.m-check-box.checked::after{content:'✓';color:#fff;font-size:10px;font-weight:700}
.m-check-text{font-size:13.5px;color:var(--aiad-tx-2);line-height:1.5}

.m-table-wrap{overflow-x:auto;border:1px solid var(--aiad-border);border-radius:var(--aiad-radius-md);background:var(--aiad-card-bg);box-shadow:var(--aiad-shadow)}
.o-section table:not(.m-table){width:100%;border-collapse:collapse;font-size:13px}
.o-section table:not(.m-table) th,.o-section table:not(.m-table) td{padding:8px 12px;word-break:keep-all}
.o-section pre{overflow-x:auto;max-width:100%}
.m-table{width:100%;border-collapse:collapse;font-size:13px;font-variant-numeric:tabular-nums}
.m-table thead{background:var(--aiad-bg-3)}
.m-table th{font-size:10px;font-weight:700;letter-spacing:1px;text-transform:uppercase;color:var(--aiad-tx-3);padding:10px 14px;text-align:left;white-space:normal;word-break:keep-all;border-bottom:1px solid var(--aiad-border)}
.m-table td{padding:10px 14px;border-bottom:1px solid var(--aiad-border);color:var(--aiad-tx-2);vertical-align:top;word-break:keep-all}
.m-table tr:last-child td{border-bottom:none}
.m-table td:first-child{font-weight:600;color:var(--aiad-tx)}

/* ============================================================
   ORGANISMS
   ============================================================ */
.o-container{max-width:var(--aiad-maxw);margin:0 auto;padding:0 28px}

.o-section{padding:var(--aiad-space-2xl) 0;border-bottom:1px solid var(--aiad-border)}
.o-section:last-child{border-bottom:none}
.o-section-header{margin-bottom:var(--aiad-space-lg)}

.o-hero{padding:64px 0 48px;border-bottom:1px solid var(--aiad-border)}
.o-hero .a-eyebrow{margin-bottom:var(--aiad-space-md)}
.o-hero .a-h1{margin-bottom:var(--aiad-space-md)}
.o-hero .a-h1 em{font-style:normal;color:var(--aiad-accent)}
.o-hero .a-p-lg{margin-bottom:var(--aiad-space-md)}
.o-hero-tags{display:flex;gap:var(--aiad-space-sm);flex-wrap:wrap;margin-top:var(--aiad-space-md)}
.o-hero-meta{display:flex;gap:var(--aiad-space-lg);flex-wrap:wrap;font-size:13px;color:var(--aiad-tx-3);margin-top:var(--aiad-space-md)}

.o-card-grid{display:grid;gap:14px}
.o-card-grid-2{grid-template-columns:repeat(2,1fr)}
.o-card-grid-3{grid-template-columns:repeat(3,1fr)}
.o-card-grid-4{grid-template-columns:repeat(4,1fr)}
@media(max-width:720px){.o-card-grid-2,.o-card-grid-3,.o-card-grid-4{grid-template-columns:1fr}}

.o-kpi-strip{display:grid;gap:var(--aiad-space-md)}
.o-kpi-strip-3{grid-template-columns:repeat(3,1fr)}
.o-kpi-strip-4{grid-template-columns:repeat(4,1fr)}
.o-kpi-strip-5{grid-template-columns:repeat(5,1fr)}
@media(max-width:640px){.o-kpi-strip-3,.o-kpi-strip-4,.o-kpi-strip-5{grid-template-columns:repeat(2,1fr)}}

.o-two-col{display:grid;grid-template-columns:1fr 1fr;gap:var(--aiad-space-xl)}
.o-two-col .a-p,.o-two-col .a-p-lg,.o-content-panel .a-p,.o-content-panel .a-p-lg{max-width:none}
@media(max-width:640px){.o-two-col{grid-template-columns:1fr}}

.o-content-panel{display:grid;grid-template-columns:1fr 280px;gap:var(--aiad-space-xl);align-items:start}
.o-content-panel-side{background:var(--aiad-bg-3);border:1px solid var(--aiad-border);border-radius:var(--aiad-radius-md);padding:var(--aiad-space-lg)}
@media(max-width:720px){.o-content-panel{grid-template-columns:1fr}}

.o-score-panel{background:var(--aiad-card-bg);border:1px solid var(--aiad-border);border-radius:var(--aiad-radius-md);padding:var(--aiad-space-lg);box-shadow:var(--aiad-shadow)}

.o-verdict{display:grid;grid-template-columns:1fr 1fr;gap:var(--aiad-space-md)}
@media(max-width:640px){.o-verdict{grid-template-columns:1fr}}
.o-verdict-do .m-card{border-top-color:var(--aiad-green)}
.o-verdict-dont .m-card{border-top-color:var(--aiad-red)}
.o-verdict-do li::before{content:'✓';color:var(--aiad-green);font-weight:700;left:0}
.o-verdict-dont li::before{content:'✕';color:var(--aiad-red);font-weight:700;left:0}
.o-verdict-do li,.o-verdict-dont li{padding-left:18px}

.o-timeline{padding:var(--aiad-space-lg) 0}

.o-checklist{background:var(--aiad-card-bg);border:1px solid var(--aiad-border);border-radius:var(--aiad-radius-md);padding:var(--aiad-space-lg);box-shadow:var(--aiad-shadow)}

/* ============================================================
   THEME SWITCHER
   ============================================================ */
.theme-bar{position:sticky;top:0;z-index:200;background:var(--aiad-bg-1);border-bottom:1px solid var(--aiad-border);padding:10px 0}
.theme-bar-inner{display:flex;align-items:center;gap:8px;flex-wrap:wrap;max-width:var(--aiad-maxw);margin:0 auto;padding:0 28px}
.theme-bar-label{font-size:11px;font-weight:700;letter-spacing:2px;text-transform:uppercase;color:var(--aiad-tx-3);margin-right:8px}
.theme-btn{font-size:11px;font-weight:600;padding:5px 10px;border-radius:4px;border:1px solid var(--aiad-border);background:var(--aiad-bg-2);color:var(--aiad-tx-2);cursor:pointer;transition:all .15s}
.theme-btn:hover{border-color:var(--aiad-accent);color:var(--aiad-accent)}
.theme-btn.active{background:var(--aiad-accent-bg);border-color:var(--aiad-accent);color:var(--aiad-accent)}
/* ============================================================
   References / Endnotes
   ============================================================ */
.o-references{padding:var(--aiad-space-2xl) 0;border-top:2px solid var(--aiad-border)}
.o-references .a-h2{margin-bottom:var(--aiad-space-lg)}
.ref-item{display:flex;gap:var(--aiad-space-sm);padding:var(--aiad-space-xs) 0;font-size:13px;line-height:1.6;color:var(--aiad-tx-2);border-bottom:1px solid var(--aiad-border-l)}
.ref-item:last-child{border-bottom:none}
.ref-num{color:var(--aiad-accent);font-weight:600;min-width:28px;flex-shrink:0}
.ref-body{flex:1}
.ref-body .ref-title{font-weight:500;color:var(--aiad-tx-1)}
.ref-body .ref-meta{font-size:12px;color:var(--aiad-tx-3);margin-top:2px}
.ref-body a{color:var(--aiad-accent);text-decoration:none}
.ref-body a:hover{text-decoration:underline}
sup[data-ref]{color:var(--aiad-accent);font-weight:600;cursor:default;font-size:0.75em}
sup[data-ref] a{color:inherit;text-decoration:none}""".trimIndent()

    // ================================================================
    // Theme Guide — content mood to theme mapping
    // ================================================================

    private val themeGuide: String = """## AIAD Theme Guide (14 themes)

### White Backgrounds
- **White**: Clean neutral (#FFFFFF), blue accent — general business, universal
- **Pearl**: Warm white (#FFFFFF), amber/teal accent — formal reports, executive
- **Mono**: White monochrome (#FFFFFF), black/gray — minimal, portfolio

### Colored Light Backgrounds
- **Paper**: Warm beige (#F2EBE0) — editorial, education, reports
- **Ivory**: Golden ivory (#EDE5D0) — luxury, heritage, classic
- **Frost**: Cool blue (#E0EAF5) — technology, engineering, enterprise
- **Bloom**: Soft pink (#F5DCE8) — marketing, beauty, lifestyle
- **Sage**: Sage green (#DCE8D2) — nature, healthcare, environment
- **Neon**: Purple (#E8DEF5) — AI, innovation, startup
- **Ocean**: Cyan/teal (#D5ECF0) — marine, logistics, travel
- **Ember**: Warm brown (#F5DCC8) — energy, sports, craftsmanship
- **Lavender**: Soft purple (#E2D5F0) — fashion, creative, academic

### Dark Backgrounds
- **Midnight**: Dark navy (#1A1E30) — night/tech, data visualization
- **Noir**: Pure dark (#141418) — gaming, entertainment, luxury

### Theme Selection Guidance
- Match the theme to content mood, not personal preference
- Light themes suit scanning and print; dark themes suit immersive reading
- Include theme switcher: .theme-bar with buttons for all 14 themes""".trimIndent()

    // ================================================================
    // Named Access
    // ================================================================

    fun getComponentCatalog(): String = loadOverride("aiad-sections", "AIAD_COMPONENT_CATALOG") ?: componentCatalog

    /**
     * Resolves the token list. An override replaces the whole section text; nothing is merged with
     * the built-in list. An override that renames or drops tokens can therefore disagree with the
     * stylesheet from getCssTemplate, which still defines the built-in names unless it is
     * overridden too.
     */
    fun getDesignTokens(): String = loadOverride("aiad-sections", "AIAD_DESIGN_TOKENS") ?: designTokens

    /**
     * Resolves the numbered composition rules as one block of text. An override takes the place of
     * all ten rules at once. A blank override does not remove the rules; loadOverride turns it
     * into null, so the built-in rules come back.
     */
    fun getCompositionRules(): String = loadOverride("aiad-sections", "AIAD_COMPOSITION_RULES") ?: compositionRules

    /**
     * Resolves the stylesheet. In the built-in text, plain :root carries the midnight values, and
     * a data-aiad-theme attribute on the root element switches to one of the other blocks. With no
     * attribute, a light system color scheme or data-theme="light"/"dark" picks matching values.
     * --aiad-maxw is 658px, and .o-container pads 28px on each side, which leaves 658 − 56 = 602px
     * for content.
     */
    fun getCssTemplate(): String = loadOverride("aiad-sections", "AIAD_CSS_TEMPLATE") ?: cssTemplate

    /**
     * Resolves the theme guide. Its fourteen names match the data-aiad-theme values in the
     * built-in stylesheet. Because each section is looked up on its own, an overridden stylesheet
     * with different theme names leaves this guide listing the built-in ones unless this section
     * is also overridden.
     */
    fun getThemeGuide(): String = loadOverride("aiad-sections", "AIAD_THEME_GUIDE") ?: themeGuide

    /**
     * Returns the built-in stylesheet and never consults loadSection. It gives callers the
     * original CSS even when an "AIAD_CSS_TEMPLATE" override is in effect, and it cannot fail on a
     * lookup error.
     */
    fun getCssTemplateDefault(): String = cssTemplate

    // Blank or failed lookups yield null so callers fall back to the built-in text.
    private fun loadOverride(category: String, name: String): String? {
        // The try covers the lookup and the blank check together, so any Exception raised while
        // loading ends up as a null result. A Throwable that is not an Exception, such as an
        // Error, is not caught and propagates to the getter's caller.
        return try {
            // ifBlank treats an empty or whitespace-only section as absent. For example, a stored
            // section made only of spaces and newlines yields null, and the getter falls back to
            // its built-in string instead of returning empty text.
            GovernorPrompt.loadSection(category, name)
                .ifBlank { null }
        } catch (e: Exception) {
            // The exception is dropped without being rethrown or recorded. The caller sees the
            // same built-in text it would get with no override at all, so a failing lookup cannot
            // be told apart from a missing one here.
            null
        }
    }
}
