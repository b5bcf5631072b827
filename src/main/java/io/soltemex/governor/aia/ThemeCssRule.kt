package io.soltemex.governor.aia

/**
 * 테마 CSS 블록 — 테마별 팔레트 토큰을 data-aiad-theme 선택자의 CSS 변수로 묶는다.
 */
internal fun themeCss(): String =
    SlideTemplates.palettes.entries.joinToString("\n") { (theme, p) ->
        """[data-aiad-theme="$theme"] {
  --s-bg: ${p.bg}; --s-surface: ${p.surface}; --s-text: ${p.text};
  --s-text-sec: ${p.textSecondary}; --s-accent: ${p.accent}; --s-accent-alt: ${p.accentAlt}; --s-border: ${p.border};
}"""
    }
