package io.soltemex.governor.aia

import java.awt.Color
import java.awt.Dimension
import java.awt.geom.Rectangle2D
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.apache.poi.common.usermodel.fonts.FontGroup
import org.apache.poi.sl.usermodel.Insets2D
import org.apache.poi.sl.usermodel.TextParagraph
import org.apache.poi.sl.usermodel.TextShape
import org.apache.poi.sl.usermodel.VerticalAlignment
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.apache.poi.xslf.usermodel.XSLFSlide
import org.jsoup.Jsoup
import org.openxmlformats.schemas.drawingml.x2006.main.CTLineProperties

class AiaPptxConverter {

    enum class DecorationStyle {
        TOP_STRIPE,
        LEFT_STRIPE,
        ACCENT_HEADER,
        BOTTOM_BAR,
    }

    /**
     * Places the measured text lines of [obj] in one non-wrapping text box whose
     * line height is fixed to the measured pitch.
     */
    private fun addTextLines(slide: XSLFSlide, obj: JsonObject) {
        val lines = obj["lines"]?.jsonArray ?: return
        if (lines.isEmpty()) return
        val pitch = obj.readDouble("pitch")
        // Written as a negation so that a NaN pitch is rejected along with zero and negative
        // values.
        if (!(pitch > 0)) return

        val align = obj["align"]?.jsonPrimitive?.contentOrNull
        val rectW = obj.readDouble("maxX") - obj.readDouble("minX")
        // Alignment only matters when the measured text is more than 3 narrower than its rect.
        // Otherwise the line fills the rect and is set left.
        val hasLead = rectW < obj.readDouble("w") - 3.0
        val textAlign = if (align != null && align in setOf("center", "right") && hasLead) align else "left"

        // Extra width: a quarter of the text width, at least 24.
        val extra = max(rectW * 0.25, 24.0)
        val (boxX, boxW) = when (textAlign) {
            "center" -> Pair(obj.readDouble("x") - extra / 2, obj.readDouble("w") + extra) // widen about the rect center
            "right" -> Pair(obj.readDouble("x") - extra, obj.readDouble("w") + extra)
            else -> Pair(obj.readDouble("minX"), rectW + extra)
        }

        val box = slide.createTextBox()
        // The top sits half a pitch above the first line's midline, and the height is pitch times
        // the line count. For example, pitch 20, 3 lines and firstMid 100 give top 90 and height
        // 60.
        box.setAnchor(Rectangle2D.Double(boxX, obj.readDouble("firstMid") - pitch / 2, max(boxW, 4.0), pitch * lines.size))
        box.setWordWrap(false) // the rect breaks are the line breaks
        box.setInsets(Insets2D(0.0, 0.0, 0.0, 0.0))
        box.setTextAutofit(TextShape.TextAutofit.NONE)
        box.setVerticalAlignment(VerticalAlignment.TOP)
        box.clearText()

        val paragraph = box.addNewTextParagraph()
        paragraph.setTextAlign(
            when (textAlign) {
                "center" -> TextParagraph.TextAlign.CENTER
                "right" -> TextParagraph.TextAlign.RIGHT
                else -> TextParagraph.TextAlign.LEFT
            },
        )
        // A negative line spacing is a fixed line height in points; with autofit off
        // every line keeps the measured pitch.
        paragraph.setLineSpacing(-pitch)
        paragraph.setSpaceBefore(0.0)
        paragraph.setSpaceAfter(0.0)

        lines.forEachIndexed { lineIndex, line ->
            if (lineIndex > 0) paragraph.addLineBreak()
            line.jsonArray.forEachIndexed { segIndex, seg ->
                val o = seg.jsonObject
                var text = o["text"]?.jsonPrimitive?.contentOrNull ?: ""
                // Only the first segment loses leading space, so spaces between runs in the same
                // line are kept.
                if (segIndex == 0) text = text.trimStart()
                if (text.isEmpty()) return@forEachIndexed
                val run = paragraph.addNewTextRun()
                run.setText(text)
                val size = o["size"]?.jsonPrimitive?.doubleOrNull ?: 12.0
                run.setFontSize(size)
                val c = o["color"]?.jsonArray?.map { it.jsonPrimitive.double } ?: listOf(0.0, 0.0, 0.0, 1.0)
                // Channels are truncated and clamped to 0..255. A three-entry colour is treated as
                // opaque.
                val red = c[0].toInt().coerceIn(0, 255)
                val green = c[1].toInt().coerceIn(0, 255)
                val blue = c[2].toInt().coerceIn(0, 255)
                val alpha = if (c.size > 3) c[3] else 1.0
                run.setFontColor(Color(red, green, blue, (alpha * 255).toInt().coerceIn(0, 255)))
                val weight = o["weight"]?.jsonPrimitive?.intOrNull ?: 400
                // A missing weight counts as 400, so the run is not bold. Only 600 and above is
                // bold.
                run.setBold(weight >= 600)
                val italic = o["italic"]?.jsonPrimitive?.booleanOrNull == true
                run.setItalic(italic)
                val underline = o["underline"]?.jsonPrimitive?.booleanOrNull == true
                if (underline) run.setUnderlined(true)
                val ls = o["ls"]?.jsonPrimitive?.doubleOrNull
                if (ls != null && ls != 0.0) run.setCharacterSpacing(ls)

                // Latin and East Asian font families.
                val families = o["family"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
                val (latin, ea) = pickFontFamilies(families)
                run.setFontFamily(latin, FontGroup.LATIN)
                setEastAsianFont(run, ea)

                // Bold Batang: a thin outline in the glyph colour thickens the strokes.
                if (run.isBold && ea == "Batang") {
                    try {
                        val ln: CTLineProperties = run.getRPr(true).addNewLn()
                        // A point is 12700 EMU. For example, a 24 pt run gets a 0.72 pt outline,
                        // which is 9144 EMU.
                        ln.setW((((run.fontSize ?: 12.0) * 0.03) * 12700).toInt()) // ~3% of the em, EMU
                        ln.addNewSolidFill().addNewSrgbClr().setVal(byteArrayOf(red.toByte(), green.toByte(), blue.toByte()))
                    } catch (_: Exception) {
                        // Outline is cosmetic; never fail the export over it
                    }
                }
            }
        }
    }

    /** Picks the Latin and East Asian font families for a CSS font-family list. */
    private fun pickFontFamilies(families: List<String>): Pair<String, String> {
        // The first blank-free entry that is not a generic or system keyword wins.
        val named = families.firstOrNull { it !in setOf("serif", "sans-serif", "monospace", "system-ui", "-apple-system", "BlinkMacSystemFont", "ui-sans-serif", "ui-serif", "ui-monospace", "cursive", "fantasy") && it.isNotBlank() }
        // Any family containing "Serif" or "Myeongjo" also counts as serif, but any explicit
        // "sans-serif" entry overrides it.
        val isSerifGeneric = families.any { it == "serif" || it == "ui-serif" || it.contains("Serif", true) || it.contains("Myeongjo", true) } &&
            families.none { it == "sans-serif" }
        val isMono = families.any { it == "monospace" || it == "ui-monospace" }
        val latin = named ?: when {
            isMono -> "Consolas"
            isSerifGeneric -> "Georgia"
            else -> "Segoe UI"
        }
        val koreanHit = families.firstOrNull { f -> listOf("Noto Sans KR", "Noto Serif KR", "Malgun Gothic", "맑은 고딕", "Nanum", "Pretendard", "Batang", "바탕").any { f.contains(it, true) } }
        // A Korean family named in the list wins. Otherwise the fallback follows the serif
        // decision.
        val ea = koreanHit ?: if (isSerifGeneric) "Batang" else "Malgun Gothic"
        return latin to ea
    }

    fun convertHtml2(html: String, paletteName: String = "paper"): ByteArray {
        val soup = Jsoup.parse(html)
        // A palette declared in the HTML wins, then the requested name, then "paper".
        val theme = parsePalette(soup) ?: palettes[paletteName] ?: palettes["paper"]!!
        val ppt = XMLSlideShow()
        ppt.setPageSize(Dimension(960, 540)) // 16:9 slide size
        val sections = soup.select("section.slide")

        // An input with no slides still yields a one-slide deck carrying a notice.
        if (sections.isEmpty()) {
            val slide = ppt.createSlide()
            applyBackdrop(slide, theme)
            addTextBox(slide, "No slides found", 54.0, 200.0, CONTENT_WIDTH, 100.0, 44.0, theme.text, true, align = TextParagraph.TextAlign.CENTER)
        } else {
            // Slide numbers passed on are 1-based.
            sections.forEachIndexed { i, sec -> renderSlide(ppt, sec, theme, i + 1, sections.size) }
        }

        val bos = ByteArrayOutputStream()
        // The deck must be written before close releases it.
        ppt.write(bos)
        ppt.close()
        return bos.toByteArray()
    }

    companion object {
        private val palettes = emptyMap<String, SlideTheme>()

        private const val SLIDE_WIDTH = 960.0
        private const val CONTENT_WIDTH = 852.0 // 54px margins on each side
    }
}
