package io.soltemex.governor.aia

import java.awt.Color
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.jsoup.nodes.Document

object AiaPptxConverter {

    private const val SLIDE_W = 960.0
    private const val SLIDE_H = 540.0
    /**
     * Leaves 108 of the 960 slide width outside the content area.
     */
    private const val CONTENT_W = 852.0

    @Suppress("MagicNumber")
    private fun parseHexColor(hex: String): Color {
        // Expects six hex digits without '#', e.g. "1E90FF" gives (30, 144, 255). Shorter input
        // throws.
        val r = hex.substring(0, 2).toInt(16)
        val g = hex.substring(2, 4).toInt(16)
        val b = hex.substring(4, 6).toInt(16)
        return Color(r, g, b)
    }

    // JSON 숫자 필드 — 없거나 숫자가 아니면 0.0
    private fun jsonDouble(obj: JsonObject, key: String): Double =
        obj[key]?.jsonPrimitive?.doubleOrNull ?: 0.0

    /**
     * Any failure while parsing yields null rather than a partial theme.
     */
    fun extractCustomPalette(html: Document): SlideTheme? = try {
        val styles = html.select("style").joinToString("\n") { it.data() }
        // A custom-theme block wins over :root, and the last matching block is used. The body
        // stops at the first closing brace, so nested braces cut it short.
        val darkBlock = Regex("""\[data-theme="custom"\]\s*\{([^}]+)\}""")
            .findAll(styles).lastOrNull()
            ?: Regex(""":root\s*\{([^}]+)\}""").findAll(styles).lastOrNull()
            ?: return null

        val block = darkBlock.groupValues[1]

        fun findColor(name: String): Color? {
            // Only six-digit hex values match. Shorter hex or rgb() values count as absent.
            val pattern = Regex("""--aiad-$name\s*:\s*(#[0-9a-fA-F]{6})""")
            val match = pattern.find(block) ?: return null
            val hex = match.groupValues[1].removePrefix("#")
            val r = hex.substring(0, 2).toInt(16)
            val g = hex.substring(2, 4).toInt(16)
            val b = hex.substring(4, 6).toInt(16)
            return Color(r, g, b)
        }

        // `--aiad-backdrop` 값 — 없으면 null, 해석은 SlideBackdrop 에 맡김.
        val backdrop = Regex("""--aiad-backdrop\s*:\s*([a-zA-Z_-]+)""")
            .find(block)?.groupValues?.get(1)

        // bg, text and accent are required, and a missing one makes the whole palette null.
        // Surface and border fall back to bg, textSecondary to text, and accentAlt to accent.
        val bg = findColor("bg") ?: return null
        SlideTheme(
            bg = bg,
            surface = findColor("surface") ?: bg,
            text = findColor("text") ?: return null,
            textSecondary = findColor("text-secondary") ?: (findColor("text") ?: return null),
            accent = findColor("accent") ?: return null,
            accentAlt = findColor("accent-alt") ?: (findColor("accent") ?: return null),
            border = findColor("border") ?: bg,
            backdrop = SlideBackdrop.parse(backdrop),
        )
    } catch (e: Exception) {
        null
    }

    // ── Data Classes ──

    enum class AccentStyle { TOP_STRIPE, LEFT_STRIPE, ACCENT_HEADER, BOTTOM_BAR }

    /**
     * 카드 액센트 장식 스타일.
     */
    enum class CardStyle { TOP_STRIPE, LEFT_STRIPE, ACCENT_HEADER, BOTTOM_BAR }

    /**
     * 슬라이드별 디자인 설정 — 카드 스타일과 배경(backdrop) 재정의. 지정이 없으면 null.
     */
    data class SlideDesign(
        val cardStyle: CardStyle?,
        val backdropOverride: SlideBackdrop?,
    )

    /**
     * 슬라이드 렌더링 팔레트. backdrop 을 생략하면 GRADIENT.
     */
    data class SlidePalette(
        val bg: Color,
        val surface: Color,
        val text: Color,
        val textSecondary: Color,
        val accent: Color,
        val accentAlt: Color,
        val border: Color,
        val backdrop: SlideBackdrop = SlideBackdrop.GRADIENT,
    )

    data class TextRun(
        val text: String,
        val fontSize: Double,
        val color: Color,
        val bold: Boolean = false,
        val italic: Boolean = false,
        val fontFamily: String = "Malgun Gothic",
    )
}
