package io.soltemex.governor.aia

object AiaPptxConverter {

    // ─── Fallback Themes ─────────────────────────────────────

    private val palettes: Map<String, SlideTheme> = mapOf(
        "default" to SlideTheme(
            background = Color(0xFFFAF8F4),
            surface = Color(0xFFF0EDE7),
            textPrimary = Color(0xFF1A1A1A),
            textSecondary = Color(0xFF6B6560),
            accent = Color(0xFF1B6B4A),
            accentAlt = Color(0xFF8B7355),
            border = Color(0xFFD5CFC4)
        ),
        "trust" to SlideTheme(
            background = Color(0xFF0D1B2A),
            surface = Color(0xFF152238),
            textPrimary = Color(0xFFE8EDF2),
            textSecondary = Color(0xFF8899AA),
            accent = Color(0xFF4A90D9),
            accentAlt = Color(0xFF2ECC71),
            border = Color(0xFF1E3048)
        ),
        "executive" to SlideTheme(
            background = Color(0xFF0A0A12),
            surface = Color(0xFF14141E),
            textPrimary = Color(0xFFF0F0F5),
            textSecondary = Color(0xFF9090A0),
            accent = Color(0xFFD4A843),
            accentAlt = Color(0xFF6C5CE7),
            border = Color(0xFF1E1E2A)
        )
    )

    // ─── Layout Constants ──────────────────────────────────

    private const val SLIDE_WIDTH = 960.0
    /**
     * 960 x 540 gives a 16:9 slide.
     */
    private const val SLIDE_HEIGHT = 540.0
    private const val margin = 54.0
    private const val padding = 48.0
    /**
     * With a 54 margin on each side, the usable width is 960 - 108 = 852.
     */
    private const val CONTENT_WIDTH = SLIDE_WIDTH - margin * 2

    enum class CardStyle { TOP_STRIPE, LEFT_STRIPE, ACCENT_HEADER, BOTTOM_BAR }

    enum class AccentStyle { TOP_STRIPE, LEFT_STRIPE, ACCENT_HEADER, BOTTOM_BAR }

    // ─── Custom Palette ─────────────────────────────────────

    /**
     * Custom palette of hex color values.
     * ensureContrast ensures readability against the chosen background.
     */
    data class CustomPalette(
        val bg: String,
        val surface: String,
        val text: String,
        val textSecondary: String,
        val accent: String,
        val accentAlt: String,
        val border: String,
        val seedTheme: String = "paper",
        val backdrop: String = "gradient",
        val slideDesigns: Map<Int, SlideSettings> = emptyMap(),
        val fontDisplay: String = "",
        val fontBody: String = "",
        val fontMono: String = "",
        val themeMode: String = "light"
    ) {
        companion object {
            private val darkThemes = setOf("midnight", "noir")

            /**
             * Seed-canonical background colors.
             */
            private val canonicalBackgrounds = mapOf(
                "paper" to "#FAF8F4",
                "ivory" to "#F5F0E8",
                "frost" to "#EFF3F8",
                "bloom" to "#FDF6F8",
                "sage" to "#F0F4ED",
                "neon" to "#F4F2F8",
                "mono" to "#F5F5F5",
                "ocean" to "#EDF4F8",
                "ember" to "#FBF5F0",
                "lavender" to "#F6F2FA"
            )
        }

        /**
         * Colors are parsed from the raw hex strings with no contrast adjustment, so these accents
         * can differ from the CSS output.
         */
        fun toResolved(): SlideTheme = SlideTheme(
            background = parseHexColor(bg),
            surface = parseHexColor(surface),
            textPrimary = parseHexColor(text),
            textSecondary = parseHexColor(textSecondary),
            accent = parseHexColor(accent),
            accentAlt = parseHexColor(accentAlt),
            border = parseHexColor(border),
            backdrop = SlideBackdrop.parse(backdrop)
        )

        /** Generate CSS custom properties for a :root override */
        fun toCssVariables(): String = buildString {
            appendLine(":root, [data-theme=\"custom\"] {")
            appendLine("  --aiad-bg: $bg;")
            appendLine("  --aiad-surface: $surface;")
            appendLine("  --aiad-text: $text;")
            appendLine("  --aiad-text-secondary: $textSecondary;")
            // Only the two accent colors are adjusted against the background. Surface, text and
            // border are written exactly as given.
            appendLine("  --aiad-accent: ${ensureContrast(accent, bg)};")
            appendLine("  --aiad-accent-alt: ${ensureContrast(accentAlt, bg)};")
            // The text color for content on the accent is derived from the accent as given, not
            // from the adjusted value written two lines above.
            appendLine("  --aiad-on-accent: ${contrastingText(accent)};")
            appendLine("  --aiad-border: $border;")
            // Status colors are fixed and do not depend on the palette.
            appendLine("  --aiad-success: #34D399;")
            appendLine("  --aiad-warning: #FBBF24;")
            appendLine("  --aiad-danger: #F87171;")
            // The backdrop string is written as-is here, while toResolved passes it through
            // SlideBackdrop.parse.
            appendLine("  --aiad-backdrop: $backdrop;")
            // Blank fonts emit no declaration, so any value defined elsewhere in the cascade keeps
            // applying.
            if (fontDisplay.isNotBlank()) appendLine("  --aiad-font-display: $fontDisplay;")
            if (fontBody.isNotBlank()) appendLine("  --aiad-font-body: $fontBody;")
            if (fontMono.isNotBlank()) appendLine("  --aiad-font-mono: $fontMono;")
            // The type scale is fixed in rem, so it scales with the root font size.
            appendLine("  --aiad-type-hero: 2.9rem;")
            appendLine("  --aiad-type-display: 2rem;")
            appendLine("  --aiad-type-headline: 1.8rem;")
            appendLine("  --aiad-type-title: 1.3rem;")
            appendLine("  --aiad-type-body: 1.1rem;")
            appendLine("  --aiad-type-caption: 0.9rem;")
            appendLine("  --aiad-type-overline: 0.75rem;")
            // No trailing newline after the closing brace.
            append("}")
        }
    }

}
