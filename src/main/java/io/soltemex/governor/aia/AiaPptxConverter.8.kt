package io.soltemex.governor.aia

import java.awt.Color
import java.awt.geom.Rectangle2D
import java.util.Base64
import kotlin.math.min
import org.apache.poi.sl.usermodel.PictureData
import org.apache.poi.sl.usermodel.ShapeType
import org.apache.poi.sl.usermodel.TextParagraph
import org.apache.poi.sl.usermodel.TextShape
import org.apache.poi.xslf.usermodel.XSLFAutoShape
import org.apache.poi.xslf.usermodel.XSLFSlide
import org.apache.poi.xslf.usermodel.XSLFTextBox
import org.apache.poi.xslf.usermodel.XSLFTextRun
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode
import org.openxmlformats.schemas.drawingml.x2006.main.STShapeType
import org.openxmlformats.schemas.presentationml.x2006.main.CTShape

/**
 * AIA HTML -> PPTX Converter.
 *
 * 슬라이드 HTML을 Jsoup으로 파싱하여
 * Apache POI XSLF로 editable PPTX를 생성한다.
 */
object AiaPptxConverter {

    /**
     * Every anchor in this file is placed in this 960x540 frame.
     */
    private const val SLIDE_WIDTH = 960.0
    private const val SLIDE_HEIGHT = 540.0

// ─── Card Styling ──────────────────────────────────────────────

    /**
     * Card 'accent' variation.
     */
    enum class AccentStyle {
        /**
         * The order of these entries sets the fallback style. cardStyleFor indexes entries by
         * hash, so reordering or adding entries changes which style an existing headline gets.
         */
        TOP_STRIPE, LEFT_STRIPE, ACCENT_HEADER, BOTTOM_BAR
    }

    private fun splitSlide(slide: XSLFSlide, section: Element, theme: SlideTheme) {
        // Slide background
        setSolidBackground(slide, theme.background)

        // This is 480, half of the 960-wide frame. The panel uses the accent colour at both ends,
        // so it renders as a solid fill.
        val splitX = SLIDE_WIDTH / 2

        // Left gradient panel (accent)
        addGradientRect(slide, 0.0, 0.0, splitX, SLIDE_HEIGHT, theme.accent, theme.accent)

        val leftPanel = section.selectFirst(".split-left")
        val rightPanel = section.selectFirst(".split-right")

        // A missing panel or element gives an empty string or empty list. The matching box is then
        // skipped, not drawn empty.
        val title = leftPanel?.selectFirst("h2")?.text() ?: ""
        val subtitle = leftPanel?.selectFirst("p")?.text() ?: ""
        val rightTitle = rightPanel?.selectFirst("h3")?.text() ?: ""
        val listItems = rightPanel?.select("li")?.map { it.text() } ?: emptyList()

        // Left: white text on gradient
        if (title.isNotBlank()) {
            // x = 40 and width = 480 - 80 = 400, leaving 40 px on both sides of the left panel.
            addTextBox(slide, title, 40.0, 162.0, splitX - 80, 56.0,
                fontSize = 28.0, color = Color.WHITE, bold = true, lineSpacing = 120.0)
        }
        if (subtitle.isNotBlank()) {
            addTextBox(slide, subtitle, 40.0, 226.0, splitX - 80, 100.0,
                fontSize = 15.0, color = Color(255, 255, 255, 210), lineSpacing = 160.0)
        }

        // Right: themed content
        val rightX = splitX + 40
        // rightX = 520, so rightW = 960 - 520 - 40 = 400, which mirrors the left panel's margins.
        val rightW = SLIDE_WIDTH - rightX - 40

        if (rightTitle.isNotBlank()) {
            addTextBox(slide, rightTitle, rightX, 68.0, rightW, 36.0,
                fontSize = 20.0, color = theme.text, bold = true)
        }

        if (listItems.isNotEmpty()) {
            // All items go into one run as plain text. Inline bold or code inside an <li> is lost
            // here, unlike in fillBulletParagraph.
            val bulletText = listItems.joinToString("\n") { "• $it" }
            addTextBox(slide, bulletText, rightX, 116.0, rightW, 392.0,
                fontSize = 14.0, color = theme.textSecondary, lineSpacing = 170.0)
        }
    }

    // ─── POI Shape Helpers ─────────────────────────────────────

    private fun addDataUriPicture(slide: XSLFSlide, dataUri: String, x: Double, y: Double, w: Double, h: Double) {
        // Inputs that are not image data URIs, or have no comma, are skipped and add no shape.
        if (!dataUri.startsWith("data:image/")) return
        val commaIdx = dataUri.indexOf(',')
        if (commaIdx < 0) return
        val metaStart = dataUri.indexOf(':') + 1
        val metaEnd = dataUri.indexOf(';', metaStart)
        // For "data:image/png;base64,..." this gives "image/png". Any type other than png is
        // tagged as JPEG.
        val meta = if (metaEnd > metaStart) dataUri.substring(metaStart, metaEnd) else "image/jpeg"
        val pictureType = when {
            meta.contains("png") -> PictureData.PictureType.PNG
            else -> PictureData.PictureType.JPEG
        }
        // Invalid base64 throws IllegalArgumentException. It is not caught here, so it reaches the
        // caller.
        val bytes = Base64.getDecoder().decode(dataUri.substring(commaIdx + 1))
        val pictureData = slide.slideShow.addPicture(bytes, pictureType)
        slide.createPicture(pictureData).setAnchor(Rectangle2D.Double(x, y, w, h))
    }

    // ─── Inline Formatting Extraction ──────────────────────────
    // Walks the element's child nodes to extract styled text runs
    // (bold, italic, inline code) for rich PPTX text.

    private fun collectRuns(
        elem: Element,
        baseFontSize: Double,
        baseColor: Color,
        codeColor: Color,
    ): List<StyledRun> {
        val runs = mutableListOf<StyledRun>()
        for (node in elem.childNodes()) {
            when (node) {
                is TextNode -> {
                    // wholeText keeps the original spacing inside a node. Nodes that are only
                    // whitespace are dropped.
                    val text = node.wholeText
                    if (text.isNotBlank()) {
                        runs.add(StyledRun(text, baseFontSize, baseColor))
                    }
                }
                is Element -> {
                    val tag = node.tagName().lowercase()
                    // text() flattens nested markup, so only the outermost tag styles the run. For
                    // example, <b><i>x</i></b> becomes bold, not italic.
                    val text = node.text()
                    if (text.isBlank()) continue
                    when (tag) {
                        "strong", "b" -> runs.add(
                            StyledRun(text, baseFontSize, baseColor, bold = true)
                        )
                        "i", "em" -> runs.add(
                            StyledRun(text, baseFontSize, baseColor, italic = true)
                        )
                        "code" -> runs.add(
                            StyledRun(text, baseFontSize * 0.9, codeColor,
                                fontFamily = "Consolas")
                        )
                        else -> {
                            // Nestable tags (span, etc.) → inherit parent style
                            runs.add(StyledRun(text, baseFontSize, baseColor))
                        }
                    }
                }
            }
        }
        // If nothing was collected, the element's full text becomes one plain run. That run may be
        // empty, so the paragraph still gets a run.
        if (runs.isEmpty()) {
            runs.add(StyledRun(elem.text(), baseFontSize, baseColor))
        }
        return runs
    }

    /**
     * Adds a bullet paragraph with rich inline runs (bold, italic, code).
     */
    private fun fillBulletParagraph(
        shape: XSLFTextBox,
        li: Element,
        index: Int,
        fontSize: Double,
        color: Color,
        codeColor: Color,
    ) {
        // The first bullet reuses a blank leading paragraph, so the box does not start with an
        // empty line.
        val para = if (index == 0) {
            val existing = if (shape.textParagraphs.isNotEmpty())
                shape.textParagraphs[0] else null
            if (existing != null && existing.text.isBlank()) existing
            else shape.addNewTextParagraph()
        } else {
            shape.addNewTextParagraph()
        }

        para.isBullet = true
        para.bulletCharacter = "•"
        para.indent = 20.0
        para.leftMargin = 36.0
        // In POI, a non-negative spaceBefore is a percentage of line height, not points. Only
        // bullets after the first get the gap.
        para.spaceBefore = if (index == 0) 0.0 else 80.0
        para.lineSpacing = 140.0

        for (run in collectRuns(li, fontSize, color, codeColor)) {
            val xRun = para.addNewTextRun()
            xRun.setText(run.text)
            xRun.fontFamily = run.fontFamily
            xRun.fontSize = run.fontSize
            xRun.setFontColor(run.color)
            xRun.isBold = run.bold
            xRun.isItalic = run.italic
        }
    }

    /**
     * Adds a text box with optional styling.
     *
     * @param lineSpacing line spacing as percentage (e.g. 140.0 = 140%). Null = not set.
     * @return The created XSLFTextBox for further customization.
     */
    private fun addTextBox(
        slide: XSLFSlide,
        text: String,
        x: Double,
        y: Double,
        width: Double,
        height: Double,
        fontSize: Double,
        color: Color,
        bold: Boolean = false,
        italic: Boolean = false,
        align: TextParagraph.TextAlign = TextParagraph.TextAlign.LEFT,
        lineSpacing: Double? = null
    ): XSLFTextBox {
        val textBox = slide.createTextBox()
        textBox.setAnchor(Rectangle2D.Double(x, y, width, height))
        // Clear default empty paragraph
        textBox.clearText()
        textBox.setWordWrap(true)
        // Auto-fit — shrink text to stay within bounds
        textBox.setTextAutofit(TextShape.TextAutofit.NORMAL)

        // Use addNewTextParagraph() instead of getTextParagraphs()[0]
        val para = textBox.addNewTextParagraph()
        para.setTextAlign(align)
        // Line spacing (percentage)
        if (lineSpacing != null) {
            para.lineSpacing = lineSpacing
        }
        val run = para.addNewTextRun()
        run.setText(text)
        run.fontFamily = "Malgun Gothic"
        run.fontSize = fontSize
        run.setFontColor(color)
        run.isBold = bold
        run.isItalic = italic

        // Set East Asian font via OOXML <a:ea> element
        setEastAsianFont(run, "Malgun Gothic")

        // Clean up: if first default paragraph is empty and we added ours, remove it
        if (textBox.textParagraphs.size > 1) {
            val firstText = textBox.textParagraphs[0].text
            if (firstText.isBlank()) {
                textBox.textParagraphs.removeAt(0)
            }
        }

        return textBox
    }

    /**
     * Sets the East Asian font (<a:ea>) for a text run via OOXML.
     *
     * Replaces an existing <a:ea> element in the run properties.
     */
    private fun setEastAsianFont(run: XSLFTextRun, fontName: String = "Malgun Gothic") {
        try {
            val rPr = run.getRPr(true)
            // The old <a:ea> is unset first, so the run never holds two ea elements.
            if (rPr.isSetEa) {
                rPr.unsetEa()
            }
            val ea = rPr.addNewEa()
            ea.typeface = fontName
        } catch (_: Exception) {
            // Ignored — the run keeps its fontFamily setting
        }
    }

    /**
     * Fills a rectangle with solid color (no border), supporting alpha transparency.
     *
     * Uses direct CT XML manipulation for <a:srgbClr><a:alpha> to preserve alpha.
     */
    private fun fillRect(
        slide: XSLFSlide,
        x: Double,
        y: Double,
        width: Double,
        height: Double,
        color: Color
    ) {
        val shape = slide.createAutoShape()
        shape.setShapeType(ShapeType.RECT)
        shape.setAnchor(Rectangle2D.Double(x, y, width, height))
        // A fully transparent line with zero width leaves no visible outline.
        shape.setLineColor(Color(0, 0, 0, 0))
        shape.setLineWidth(0.0)

        if (color.alpha < 255) {
            // Direct CT_ShapeProperties manipulation for alpha support
            try {
                val ctShape = shape.xmlObject as CTShape
                val spPr = ctShape.spPr ?: ctShape.addNewSpPr()
                val solidFill = spPr.addNewSolidFill()
                val srgbClr = solidFill.addNewSrgbClr()
                // toByte wraps values above 127 to negative numbers, but the bit pattern stays the
                // same, so 200 is still written as C8.
                srgbClr.setVal(byteArrayOf(color.red.toByte(), color.green.toByte(), color.blue.toByte()))
                // alpha val = percentage * 1000 (0-100000 range)
                srgbClr.addNewAlpha().setVal((color.alpha / 255.0 * 100000).toInt())
            } catch (_: Exception) {
                // Graceful fallback — use RGB-only if CT manipulation fails
                shape.setFillColor(Color(color.red, color.green, color.blue))
            }
        } else {
            // Opaque colours need no alpha element, so POI's own setter is enough here.
            shape.setFillColor(color)
        }
    }

    /**
     * Fills a rectangle with a linear gradient.
     *
     * Uses <a:gradFill> with <a:lin> for directional gradients.
     * @param angleDeg Gradient direction in degrees (0 = left-to-right, 60 = diagonal, 90 = top-to-bottom)
     */
    private fun addGradientRect(
        slide: XSLFSlide,
        x: Double,
        y: Double,
        width: Double,
        height: Double,
        startColor: Color,
        endColor: Color,
        angleDeg: Double = 0.0
    ) {
        val shape = slide.createAutoShape()
        shape.setShapeType(ShapeType.RECT)
        shape.setAnchor(Rectangle2D.Double(x, y, width, height))
        shape.setLineColor(Color(0, 0, 0, 0))
        shape.setLineWidth(0.0)

        // Direct CT manipulation for gradient fill (same pattern as fillRect alpha)
        try {
            val ctShape = shape.xmlObject as CTShape
            val spPr = ctShape.spPr ?: ctShape.addNewSpPr()

            // Remove existing solid fill if present
            if (spPr.isSetSolidFill) spPr.unsetSolidFill()

            val gradFill = spPr.addNewGradFill()

            // Linear direction from angleDeg (60000ths of degree)
            val lin = gradFill.addNewLin()
            // OOXML angles are in 60000ths of a degree, so 90° becomes 5400000.
            lin.ang = (angleDeg * 60000).toInt()
            lin.scaled = true

            // Gradient stops
            val gsLst = gradFill.addNewGsLst()

            val stop1 = gsLst.addNewGs()
            // Stop positions are in thousandths of a percent: 0 is the start and 100000 is the end
            // of the shape.
            stop1.pos = 0
            val clr1 = stop1.addNewSrgbClr()
            clr1.setVal(byteArrayOf(startColor.red.toByte(), startColor.green.toByte(), startColor.blue.toByte()))
            if (startColor.alpha < 255) {
                clr1.addNewAlpha().setVal((startColor.alpha / 255.0 * 100000).toInt())
            }

            val stop2 = gsLst.addNewGs()
            stop2.pos = 100000
            val clr2 = stop2.addNewSrgbClr()
            clr2.setVal(byteArrayOf(endColor.red.toByte(), endColor.green.toByte(), endColor.blue.toByte()))
            if (endColor.alpha < 255) {
                clr2.addNewAlpha().setVal((endColor.alpha / 255.0 * 100000).toInt())
            }
        } catch (_: Exception) {
            // If the XML edit fails, the shape gets a plain fill of the start colour and loses the
            // gradient.
            shape.setFillColor(startColor)
        }
    }

    /**
     * Draws a rounded rectangle with fill + border.
     *
     * Applies preset geometry "roundRect" with adjustable corner radius (<a:avLst><a:gd fmla="val N">).
     * @param radiusPx  Corner radius in px (960x540 frame).
     */
    private fun addRoundRect(
        slide: XSLFSlide,
        x: Double,
        y: Double,
        width: Double,
        height: Double,
        fillColor: Color,
        borderColor: Color,
        radiusPx: Double = 12.0
    ): XSLFAutoShape {
        val shape = slide.createAutoShape()
        shape.setShapeType(ShapeType.ROUND_RECT)
        shape.setAnchor(Rectangle2D.Double(x, y, width, height))
        shape.setFillColor(fillColor)
        shape.setLineColor(borderColor)
        shape.setLineWidth(1.0)

        // OOXML: <a:prstGeom prst="roundRect"><a:avLst><a:gd name="adj" fmla="val 16667"/></a:avLst></a:prstGeom>
        // adj value: 0 = no rounding (square), 50000 = max rounding (pill)
        // Formula: adj = (radiusPx / minDimension) * 50000, clamped to 0..25000
        try {
            val ctShape = shape.xmlObject as CTShape
            val spPr = ctShape.spPr ?: ctShape.addNewSpPr()

            // Use the existing prstGeom, or add a roundRect one
            val prstGeom = if (spPr.isSetPrstGeom) spPr.prstGeom else spPr.addNewPrstGeom().also {
                it.prst = STShapeType.ROUND_RECT
            }
            val avLst = if (prstGeom.isSetAvLst) prstGeom.avLst else prstGeom.addNewAvLst()

            // Remove existing guides, then set new adj
            val gds = avLst.gdArray
            if (gds.isNotEmpty()) {
                // Always removes index 0, because each removal shifts the rest down. gds is the
                // array read before the loop, so it runs once per original guide.
                for (i in gds.indices) avLst.removeGd(0)
            }

            val minDim = min(width, height)
            // Example: radius 12 on a 300x100 card gives 12/100*50000 = 6000. The result is capped
            // at 25000, so corners never reach the full pill value of 50000. A zero or negative
            // size uses a fixed 5000.
            val adjVal = if (minDim > 0) ((radiusPx / minDim) * 50000).toInt().coerceIn(0, 25000) else 5000

            val gd = avLst.addNewGd()
            gd.name = "adj"
            gd.fmla = "val $adjVal"
        } catch (_: Exception) {
            // Graceful fallback — plain rectangle is acceptable
        }

        return shape
    }

    // ─── PPT UI Overhaul Helpers ──────────────────────────────────────────────

    /**
     * Unified card drawing — roundRect with fill + border + shadow.
     *
     * @param x          Left position (px)
     * @param y          Top position (px)
     * @param w          Width (px)
     * @param h          Height (px)
     * @param bgColor    Card background color
     * @param borderColor Card border color
     * @return XSLFAutoShape for further customization (text, etc.)
     */
    private fun addCard(
        slide: XSLFSlide,
        x: Double,
        y: Double,
        w: Double,
        h: Double,
        bgColor: Color,
        borderColor: Color
    ): XSLFAutoShape {
        val card = addRoundRect(slide, x, y, w, h, bgColor, borderColor)
        applyShadow(card)
        return card
    }

    /**
     * Determine accent style for a card.
     * Priority: 1) data-card-style attribute, 2) hashCode fallback of headline.
     */
    private fun cardStyleFor(section: Element): AccentStyle {
        // 1) data-card-style attribute takes priority
        val slideSection = section.closest("section.slide")
        // A blank attribute is ignored. An unknown value falls through to the hash fallback
        // instead of failing.
        val attrValue = slideSection?.attr("data-card-style")?.takeIf { it.isNotBlank() }
        if (attrValue != null) {
            parseCardStyle(attrValue)?.let { return it }
        }

        // 2) Fallback: hashCode of headline text (or of the element itself)
        val hash = section.selectFirst(".sa-headline, h2")?.text()?.hashCode()
            ?: section.hashCode()
        // floorMod keeps the index in 0..size-1 even for a negative hashCode; plain % could give
        // -1. The same headline text always maps to the same style.
        return AccentStyle.entries[Math.floorMod(hash, AccentStyle.entries.size)]
    }

    /**
     * Parse a data-card-style attribute string into an AccentStyle.
     * Accepts: "top-stripe", "top_stripe", "left-stripe", "left_stripe",
     *          "accent-header", "accent_header", "bottom-bar", "bottom_bar"
     */
    private fun parseCardStyle(value: String): AccentStyle? {
        // Example: "Top-Stripe" becomes "top_stripe", so case and dash or underscore variants all
        // match.
        val normalized = value.lowercase().replace("-", "_")
        return when (normalized) {
            "top_stripe" -> AccentStyle.TOP_STRIPE
            "left_stripe" -> AccentStyle.LEFT_STRIPE
            "accent_header" -> AccentStyle.ACCENT_HEADER
            "bottom_bar" -> AccentStyle.BOTTOM_BAR
            else -> null
        }
    }

}
