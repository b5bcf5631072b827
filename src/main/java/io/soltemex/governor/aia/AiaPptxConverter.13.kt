package io.soltemex.governor.aia

import java.awt.Color

class AiaPptxConverter(private val ai: AiService) {

    enum class AccentStyle { TOP_STRIPE, LEFT_STRIPE, ACCENT_HEADER, BOTTOM_BAR }

    data class SlideDesign(
        val cardStyle: AccentStyle?,
        val backdropOverride: SlideBackdrop?
    )

    data class SlidePalette(
        val bg: Color,                // slide bg
        val surface: Color,           // card/container bg
        val text: Color,              // primary text
        val textSecondary: Color,     // secondary text (labels, captions)
        val accent: Color,            // primary brand accent
        val accentAlt: Color,         // secondary accent
        val border: Color,            // borders, lines
        val backdrop: SlideBackdrop = SlideBackdrop.GRADIENT
    )

    data class TextRun(
        val text: String,
        val fontSize: Double,
        val color: Color,
        val bold: Boolean = false,
        val italic: Boolean = false,
        val fontFamily: String = "Malgun Gothic"
    )

    class CustomPalette(
        val surface: String,
        val accent: String,
        val accentAlt: String,
        val border: String
    ) {
        companion object {
            // seed × harmony → bg + border
            private val seedPalettes = mapOf(
                "ember" to mapOf(
                    "complementary" to Pair("#1A0D08", "#6B3020"),
                    "analogous" to Pair("#0C0E1A", "#252A4A"),
                    "triad" to Pair("#0D0A0E", "#352030"),
                    "split-comp" to Pair("#0E0B10", "#302438"),
                    "mono" to Pair("#111111", "#333333")
                ),
                "orange" to mapOf(
                    "complementary" to Pair("#1A0C06", "#6B3018"),
                    "analogous" to Pair("#110E08", "#302010"),
                    "triad" to Pair("#0D0C0A", "#302A20"),
                    "split-comp" to Pair("#0E0D0B", "#332E24"),
                    "mono" to Pair("#111110", "#333230")
                ),
                "violet" to mapOf(
                    "complementary" to Pair("#0A100C", "#1A3020"),
                    "analogous" to Pair("#0E0A14", "#221830"),
                    "triad" to Pair("#0C0A10", "#261E30"),
                    "split-comp" to Pair("#0C0B0F", "#281E35"),
                    "mono" to Pair("#0E0D12", "#2A2535")
                ),
                "crimson" to mapOf(
                    "complementary" to Pair("#081210", "#183030"),
                    "analogous" to Pair("#0E0608", "#2A1014"),
                    "triad" to Pair("#0C0810", "#301828"),
                    "split-comp" to Pair("#0D0709", "#300E1A"),
                    "mono" to Pair("#110E0F", "#331A20")
                ),
                "cyan" to mapOf(
                    "complementary" to Pair("#100808", "#301818"),
                    "analogous" to Pair("#0A0E14", "#14202A"),
                    "triad" to Pair("#0C0A10", "#281C2A"),
                    "split-comp" to Pair("#0E0A0F", "#2A1C28"),
                    "mono" to Pair("#0E0F11", "#252A2E")
                ),
                "red" to mapOf(
                    "complementary" to Pair("#081210", "#183028"),
                    "analogous" to Pair("#0E0708", "#2A1014"),
                    "triad" to Pair("#0D0A08", "#302218"),
                    "split-comp" to Pair("#0D0806", "#302018"),
                    "mono" to Pair("#120E0E", "#341A1A")
                ),
                "amber" to mapOf(
                    "complementary" to Pair("#0E0C18", "#262840"),
                    "analogous" to Pair("#110D08", "#302214"),
                    "triad" to Pair("#0E0A16", "#2C2034"),
                    "split-comp" to Pair("#110C08", "#30201A"),
                    "mono" to Pair("#121009", "#332E1C")
                ),
                "sapphire" to mapOf(
                    "complementary" to Pair("#140C06", "#342420"),
                    "analogous" to Pair("#060C18", "#142230"),
                    "triad" to Pair("#0E0A14", "#281C34"),
                    "split-comp" to Pair("#0E0A0F", "#281C34"),
                    "mono" to Pair("#0A0E14", "#1A2030")
                ),
                "warmwhite" to mapOf(
                    "complementary" to Pair("#F5EDE0", "#D8D0D8"),
                    "analogous" to Pair("#FAF3EA", "#DDD3D8"),
                    "triad" to Pair("#F2EEF0", "#D4CCD2"),
                    "split-comp" to Pair("#F7EFE6", "#D6CED4"),
                    "mono" to Pair("#EEE8E4", "#C8C0BC")
                )
            )
            private val fallbackPalette = Pair("#0E0D12", "#2A2525")  // 중성

            // Dark seeds keep dark mode; otherwise a too-dark bg forces light mode
            private fun resolveMode(mode: String, bg: String, seed: String = ""): String {
                if (darkSeeds.contains(seed)) {
                    println("[AIA-PALETTE] seed=$seed is a dark theme \u2014 keeping mode=dark")
                    return "dark"
                }
                // Malformed hex gives 0.5 here, which is above the cutoff, so a bad bg string
                // never forces light mode. For example, #111111 is about 0.006 and is forced to
                // light, while #F5EDE0 is near 0.85 and keeps its mode.
                val luminance = hexLuminance(bg)
                if (luminance < 0.3) {
                    // String.format uses the default locale, so the logged value may show a comma
                    // decimal separator. This affects only the log line.
                    val formatted = String.format("%.2f", luminance)
                    println("[AIA-PALETTE] bg=$bg luminance=$formatted too dark \u2014 forcing light (dark requires explicit user opt-in)")
                    return "light"
                }
                return mode
            }

            /**
             * There is no validation: fewer than six hex digits or any non-hex character throws.
             * Only the first six digits are read, so any trailing alpha pair is ignored. Only one
             * leading '#' is removed, unlike the trimStart in hexLuminance.
             */
            private fun parseHexColor(hex: String): java.awt.Color {
                val s = hex.removePrefix("#")
                val r = s.substring(0, 2).toInt(16)
                val g = s.substring(2, 4).toInt(16)
                val b = s.substring(4, 6).toInt(16)
                return java.awt.Color(r, g, b)
            }

            /**
             * This is the sRGB transfer curve. Values at or below 0.03928 are on the linear
             * segment, and values above it follow the 2.4 power curve.
             */
            private fun linearizeChannel(c: Double): Double =
                if (c <= 0.03928) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4)

            /**
             * Relative luminance on the 0..1 scale, using the 0.2126/0.7152/0.0722 channel weights
             * applied to linearized channels. Anything that is not exactly six hex digits after
             * stripping '#' returns 0.5 instead of throwing.
             */
            private fun hexLuminance(hex: String): Double {
                val h = hex.trimStart('#')
                if (h.length != 6) return 0.5
                return try {
                    val r = h.substring(0, 2).toInt(16)
                    val g = h.substring(2, 4).toInt(16)
                    val b = h.substring(4, 6).toInt(16)
                    0.2126 * linearizeChannel(r / 255.0) + 0.7152 * linearizeChannel(g / 255.0) + 0.0722 * linearizeChannel(b / 255.0)
                } catch (_: Exception) { 0.5 }
            }
        }
    }

    enum class SlideBackdrop {
        CLEAN,
        GRADIENT,
        MESH,
        CORNER_GLOW,
        ACCENT_EDGE,
        DOTS,
        WAVE,
        RADIAL,
        SPLIT,
        GLASS,
        AURORA,
        HORIZON,
        SPOTLIGHT,
        BURST,
        DIAGONAL_STRIPE,
        GEOMETRIC,
        GRID_ACCENT,
        PRISM,
        RINGS,
        NOISE;

        companion object {
            /**
             * Matching ignores case and also accepts hyphens in place of underscores, so
             * "corner-glow" gives CORNER_GLOW. Null, empty or unknown input falls back to
             * GRADIENT, the same default SlidePalette uses.
             */
            fun parse(value: String?): SlideBackdrop =
                entries.find { it.name.equals(value, ignoreCase = true) }
                    ?: entries.find { it.name.replace("_", "-").equals(value, ignoreCase = true) }
                    ?: GRADIENT
        }
    }

    // === Theme Presets ===
    companion object {
        /**
         * Color(int) reads the int as 0xRRGGBB with full opacity, and any high byte is ignored.
         * The ordering of "text" against "accent" differs per theme, so a theme cannot be inferred
         * from one field.
         */
        private val palettes: Map<String, SlidePalette> = mapOf(

            // Ember — lava-orange accent(#FF8800), deep purple text
            "ember" to SlidePalette(
                bg = Color(0x080A10),
                accent = Color(0xFF8800),
                surface = Color(0x0F1219),
                text = Color(0x9B5FFF),
                textSecondary = Color(0x7A52C4),
                accentAlt = Color(0x5AF0A0),
                border = Color(0x1A2030),
                backdrop = SlideBackdrop.MESH
            ),

            // Sapphire — sapphire accent on deep navy
            "sapphire" to SlidePalette(
                bg = Color(0x060810),
                accent = Color(0x66A2FF),
                surface = Color(0x0D1225),
                text = Color(0xBCC7E0),
                textSecondary = Color(0x88909C),
                accentAlt = Color(0x375EFF),
                border = Color(0x1A2234),
                backdrop = SlideBackdrop.PRISM
            ),

            // Soft — violet accent, lavender text
            "soft" to SlidePalette(
                bg = Color(0x0A080E),
                accent = Color(0xB87EFF),
                surface = Color(0x120F18),
                text = Color(0xE8E0F4),
                textSecondary = Color(0xA8A0BC),
                accentAlt = Color(0x5E1A37),
                border = Color(0x241C30),
                backdrop = SlideBackdrop.MESH
            ),

            // Ash — graphite tones
            "ash" to SlidePalette(
                bg = Color(0x0b0b0e),
                accent = Color(0xC0A878),
                surface = Color(0x141418),
                text = Color(0xC8C8D0),
                textSecondary = Color(0x85868C),
                accentAlt = Color(0xD8B888),
                border = Color(0x222228),
                backdrop = SlideBackdrop.NOISE
            ),

            // Light — milky bg, navy text, red accent, warm olive alt accent
            "light" to SlidePalette(
                bg = Color(0xFBF8F2),
                accent = Color(0xA03838),
                surface = Color(0xFFFCF8),
                text = Color(0x1A2238),
                textSecondary = Color(0x4A5060),
                accentAlt = Color(0x8A7558),
                border = Color(0xE8E2D8),
                backdrop = SlideBackdrop.ACCENT_EDGE
            ),

            // "clean" — same values as "light"
            "clean" to SlidePalette(
                bg = Color(0xFBF8F2),
                accent = Color(0xA03838),
                surface = Color(0xFFFCF8),
                text = Color(0x1A2238),
                textSecondary = Color(0x4A5060),
                accentAlt = Color(0x8A7558),
                border = Color(0xE8E2D8),
                backdrop = SlideBackdrop.ACCENT_EDGE
            ),
        )

        // === Slide dimensions (960×540, 16:9) ===

        private const val SLIDE_WIDTH = 960.0
        private const val SLIDE_HEIGHT = 540.0
        private const val MARGIN = 54.0
        private const val PADDING = 48.0
        /**
         * 960 − 2 × 54 = 852. PADDING is not subtracted here.
         */
        private const val CONTENT_WIDTH = SLIDE_WIDTH - (MARGIN * 2)
    }
}
