package io.soltemex.governor.aia

import io.soltemex.governor.aia.AiaThemes.CanonicalPalette
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object AiaPptxConverter {

    // ── Slide geometry constants ────────────────────────────────────────────
    private const val SLIDE_WIDTH = 960.0
    /**
     * 960 × 540 gives a 16:9 slide.
     */
    private const val SLIDE_HEIGHT = 540.0
    private const val margin = 54.0
    private const val padding = 48.0
    /**
     * Example: 960 − 2 × 54 = 852.
     */
    private const val CONTENT_WIDTH = SLIDE_WIDTH - margin * 2

    // ── Slide design types ──────────────────────────────────────────────────

    /** Accent decoration of a slide card. */
    enum class AccentStyle {
        TOP_STRIPE,
        LEFT_STRIPE,
        ACCENT_HEADER,
        BOTTOM_BAR,
    }

    /**
     * Palette parsed from a JSON block, together with backdrop, fonts,
     * theme mode and per-slide design settings.
     */
    data class CustomPalette(
        val background: String,
        val surface: String,
        val text: String,
        val textSecondary: String,
        val accent: String,
        val accentAlt: String,
        val border: String,
        val seed: String,
        val backdrop: String,
        val slideDesigns: Map<Int, SlideSettings> = emptyMap(),
        val displayFont: String = "",
        val bodyFont: String = "",
        val fontMono: String = "", // mono family from the fonts block
        val themeMode: String = "light",
    ) {
        companion object {

            /** Background color per seed theme, used when a light theme gets a too-dark background. */
            private val canonicalBackgrounds: Map<String, String> =
                CanonicalPalette.byTheme().mapValues { (_, cp) -> cp.background }
            private val darkThemes: Set<String> = setOf(
                "electric", "neon", "midnight", "ocean", "forest"
            )

            fun getCanonicalBackgrounds(): Map<String, String> = canonicalBackgrounds
            fun getSeedKeys(): Set<String> = darkThemes

            // ── WCAG contrast helpers ───────────────────────────────────

            private fun parseHex(hex: String): List<Double>? {
                val h = hex.trim().removePrefix("#")
                // Three-digit shorthand and alpha forms return null, and callers then keep their
                // input.
                if (h.length != 6) return null
                return listOf(
                    (h.substring(0, 2).toIntOrNull(16) ?: return null) / 255.0,
                    (h.substring(2, 4).toIntOrNull(16) ?: return null) / 255.0,
                    (h.substring(4, 6).toIntOrNull(16) ?: return null) / 255.0,
                )
            }

            private fun relativeLuminance(rgb: List<Double>): Double {
                val r = linearizeChannel(rgb[0])
                val g = linearizeChannel(rgb[1])
                val b = linearizeChannel(rgb[2])
                // These are the WCAG relative-luminance channel weights.
                return 0.2126 * r + 0.7152 * g + 0.0722 * b
            }

            /**
             * Darken [color] until it meets [minRatio] contrast against [background].
             * Only applies to light backgrounds (luminance of at least 0.4).
             * Returns the original color unchanged if either color can't be parsed or
             * contrast already passes; gives up after 20 darkening steps.
             */
            fun ensureContrast(color: String, background: String, minRatio: Double = 4.8): String {
                val fgRgb = parseHex(color) ?: return color
                val bgRgb = parseHex(background) ?: return color
                val bgLum = relativeLuminance(bgRgb)

                // Only enforce on light backgrounds
                if (bgLum < 0.4) return color

                var fg = fgRgb.toMutableList()
                var attempts = 0
                while (attempts < 20) {
                    val fgLum = relativeLuminance(fg)
                    // Example: white background (luminance 1.0) and black text (0.0) give 1.05 /
                    // 0.05 = 21.
                    val ratio = (bgLum + 0.05) / (fgLum + 0.05)
                    if (ratio >= minRatio) break
                    // Darken: scale each channel by 0.9
                    fg = fg.map { it * 0.9 }.toMutableList()
                    attempts++
                }

                // Returning the input untouched when no step ran keeps its original spelling and
                // case. Rebuilt colors always come out as uppercase `#RRGGBB`.
                if (attempts == 0) return color
                // Each step scales every channel by 0.9, so after the 20-step cap a channel keeps
                // about 0.12 of its start. `toInt()` truncates, so channel 0.5 becomes 127 (7F).
                return "#" + fg.joinToString("") { v ->
                    "%02X".format((v * 255).toInt())
                }
            }

            /**
             * Return the best contrasting text color (#FFFFFF or #14161C) for a given background.
             * Uses WCAG relative luminance.
             */
            fun contrastingText(bgHex: String): String {
                val h = bgHex.trim().removePrefix("#")
                // Only six-digit hex is accepted, with or without a leading `#`. Any other form
                // falls back to white.
                if (h.length != 6) return "#FFFFFF"
                val rgb = listOf(
                    (h.substring(0, 2).toIntOrNull(16) ?: return "#FFFFFF") / 255.0,
                    (h.substring(2, 4).toIntOrNull(16) ?: return "#FFFFFF") / 255.0,
                    (h.substring(4, 6).toIntOrNull(16) ?: return "#FFFFFF") / 255.0,
                )
                val lum = 0.2126 * linearizeChannel2(rgb[0]) +
                        0.7152 * linearizeChannel2(rgb[1]) +
                        0.0722 * linearizeChannel2(rgb[2])
                // Backgrounds brighter than 0.4 get dark text. Anything unparseable gets white.
                return if (lum > 0.4) "#14161C" else "#FFFFFF"
            }

            /**
             * Extract the outermost `{...}` span of [text] and parse it as a [CustomPalette].
             * Returns null on any failure.
             */
            fun parsePalette(text: String): CustomPalette? {
                return try {
                    val start = text.indexOf('{')
                    val end = text.lastIndexOf('}')
                    // This rejects text with no braces or with the last `}` before the first `{`.
                    // Text outside the span, such as prose around a JSON block, is ignored.
                    if (start < 0 || end <= start) return null
                    val jsonStr = text.substring(start, end + 1)
                    val root = Json.parseToJsonElement(jsonStr).jsonObject

                    // The palette object is required, while every other top-level key has a
                    // default.
                    val paletteObj = root["palette"]?.jsonObject ?: return null

                    // seed_theme takes precedence over theme, and the seed falls back to "paper".
                    val seed = root["seed_theme"]?.jsonPrimitive?.contentOrNull
                        ?: root["theme"]?.jsonPrimitive?.contentOrNull
                        ?: "paper"

                    val backdrop = root["backdrop"]?.jsonPrimitive?.contentOrNull ?: "gradient"
                    val themeMode = root["theme_mode"]?.jsonPrimitive?.contentOrNull ?: "light"

                    val fontsObj = root["fonts"]?.jsonObject
                    val displayFont = fontsObj?.get("display")?.jsonPrimitive?.contentOrNull ?: ""
                    val bodyFont = fontsObj?.get("body")?.jsonPrimitive?.contentOrNull ?: ""
                    val fontMono = fontsObj?.get("mono")?.jsonPrimitive?.contentOrNull ?: ""

                    val slidesArr = root["slides"]?.jsonArray
                    val slideDesigns = mutableMapOf<Int, SlideSettings>()
                    slidesArr?.forEach { el ->
                        val obj = el.jsonObject
                        // Entries without an integer slide_number are skipped. If a number
                        // repeats, the later entry wins. A non-object entry throws and fails the
                        // whole parse.
                        val num = obj["slide_number"]?.jsonPrimitive?.intOrNull ?: return@forEach
                        val cardStyle = obj["card_style"]?.jsonPrimitive?.contentOrNull
                            ?.let { parseCardStyle(it) }
                        val backdropOverride = obj["backdrop_override"]?.jsonPrimitive?.contentOrNull
                            ?.let { SlideBackdrop.parse(it) }
                        slideDesigns[num] = SlideSettings(cardStyle, backdropOverride)
                    }

                    // ── Canonical palette ──────────────────────────────────
                    // When the seed_theme matches a known palette, its bg/surface/text/border
                    // values replace the ones given in the palette block.
                    val canonical = CanonicalPalette.byTheme()[seed]
                    // A missing key makes `!!` throw, and the catch turns that into a null
                    // palette. The bg, surface, text, text_secondary and border keys are needed
                    // only when the seed has no canonical palette. Accent keys are always needed.
                    // Both snake_case and camelCase names are accepted.
                    val bgColor      = canonical?.background ?: paletteObj["bg"]!!.jsonPrimitive.content
                    val surfaceColor  = canonical?.surface    ?: paletteObj["surface"]!!.jsonPrimitive.content
                    val textColor     = canonical?.text       ?: paletteObj["text"]!!.jsonPrimitive.content
                    val textSec       = canonical?.textSecondary ?: (paletteObj["text_secondary"] ?: paletteObj["textSecondary"])!!.jsonPrimitive.content
                    val borderColor   = canonical?.border     ?: paletteObj["border"]!!.jsonPrimitive.content
                    val accentColor   = paletteObj["accent"]!!.jsonPrimitive.content
                    val accentAltColor = (paletteObj["accent_alt"] ?: paletteObj["accentAlt"])!!.jsonPrimitive.content

                    if (canonical != null) {
                        // This is printed to standard output on every parse with a known seed.
                        println("[AIA-PALETTE] Enforcing canonical palette for seed=$seed: bg=${canonical.background}")
                    }

                    // ── Theme mode ─────────────────────────────────────────
                    // Resolve theme_mode against the background and the seed.
                    val resolvedMode = resolveMode(themeMode, bgColor, seed)

                    // ── Light background ───────────────────────────────────
                    // In light mode, a background with luminance below 0.6 is replaced
                    // by the seed's background, or by a warm light default.
                    val safeBg = if (resolvedMode == "light" && hexLuminance(bgColor) < 0.60) {
                        val canonicalLight = canonicalBackgrounds[seed]
                        canonicalLight ?: "#FAF8F4"  // default warm light
                    } else {
                        bgColor
                    }

                    // Keep the text colors readable against the final background.
                    val safeText = pickReadableColor(safeBg, textColor)
                    val safeTextSec = pickReadableColor(safeBg, textSec)

                    CustomPalette(
                        background = safeBg,
                        surface = surfaceColor,
                        text = safeText,
                        textSecondary = safeTextSec,
                        accent = accentColor,
                        accentAlt = accentAltColor,
                        border = borderColor,
                        seed = seed,
                        backdrop = backdrop,
                        slideDesigns = slideDesigns,
                        displayFont = displayFont,
                        bodyFont = bodyFont,
                        fontMono = fontMono,
                        themeMode = resolvedMode,
                    )
                } catch (e: Exception) {
                    // Any failure returns null: bad JSON, a wrong element type or a missing
                    // required key.
                    null
                }
            }

            /**
             * Case and hyphen/underscore spelling are ignored. An unknown style yields null
             * instead of failing the parse.
             */
            private fun parseCardStyle(s: String): AccentStyle? = when (s.lowercase().replace("-", "_")) {
                "accent_header" -> AccentStyle.ACCENT_HEADER
                "left_stripe" -> AccentStyle.LEFT_STRIPE
                "top_stripe" -> AccentStyle.TOP_STRIPE
                "bottom_bar" -> AccentStyle.BOTTOM_BAR
                else -> null
            }

            /**
             * Pick a readable color from [candidate] that works as text on [bg].
             * If candidate already meets 4.5:1 contrast (or either color can't be parsed),
             * it is returned unchanged. Otherwise a light or dark text color is chosen
             * from the luminance of [bg].
             */
            private fun pickReadableColor(bg: String, candidate: String): String {
                val (bgR, bgG, bgB) = parseHexTriple(bg) ?: return candidate
                val (cR, cG, cB) = parseHexTriple(candidate) ?: return candidate
                val bgLum = luminance(bgR, bgG, bgB)
                val cLum  = luminance(cR, cG, cB)
                val ratio = (maxOf(bgLum, cLum) + 0.05) / (minOf(bgLum, cLum) + 0.05)
                // This uses a 4.5:1 threshold, lower than the 4.8 default of `ensureContrast`.
                if (ratio >= 4.5) return candidate

                // Pick text color based on background brightness
                return if (bgLum < 0.5) "#e4e6ec" else "#1c1a17"
            }

            /** Compute WCAG relative luminance from a hex string for contrast checks. */
            private fun hexLuminance(hex: String): Double {
                // `trimStart` drops every leading `#`, not just one.
                val clean = hex.trimStart('#')
                // Malformed input scores 0.5, which sits between the light and dark thresholds
                // used elsewhere.
                if (clean.length != 6) return 0.5
                return try {
                    val r = clean.substring(0, 2).toInt(16)
                    val g = clean.substring(2, 4).toInt(16)
                    val b = clean.substring(4, 6).toInt(16)
                    0.2126 * linearizeByte2(r) + 0.7152 * linearizeByte2(g) + 0.0722 * linearizeByte2(b)
                } catch (e: Exception) { 0.5 }
            }
        }
    }
}
