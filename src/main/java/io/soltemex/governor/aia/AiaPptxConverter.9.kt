package io.soltemex.governor.aia

import java.awt.Color
import java.awt.geom.Rectangle2D
import java.util.Base64
import org.apache.poi.sl.usermodel.PictureData
import org.apache.poi.sl.usermodel.TextParagraph
import org.apache.poi.sl.usermodel.TextShape
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.apache.poi.xslf.usermodel.XSLFAutoShape
import org.apache.poi.xslf.usermodel.XSLFSlide
import org.apache.poi.xslf.usermodel.XSLFTextBox
import org.jsoup.nodes.Element
import org.openxmlformats.schemas.drawingml.x2006.main.STPresetPatternVal
import org.openxmlformats.schemas.presentationml.x2006.main.CTShape

object AiaPptxConverter {

    // ============================================
    // Color Palettes
    // ============================================

    private val palettes = mapOf(
        "minimal" to SlideTheme(
            background = Color.WHITE, surface = Color(0x34, 0x49, 0x5E), text = Color(0x2C, 0x3E, 0x50),
            textMuted = Color(0x7F, 0x8C, 0x9B), accent = Color(0x34, 0x49, 0x5E),
            accentAlt = Color(0x5D, 0x6D, 0x7E), border = Color(0xE2, 0xE8, 0xF0),
            backdrop = SlideBackdrop.CORNER_GLOW
        ),
        "tech" to SlideTheme(
            background = Color(0x1A, 0x1A, 0x2E), surface = Color(0x16, 0x21, 0x3E), text = Color.WHITE,
            textMuted = Color(0xA0, 0xAE, 0xC0), accent = Color(0x3B, 0x82, 0xF6),
            accentAlt = Color(0x8B, 0x5C, 0xF6), border = Color(0x2D, 0x3F, 0x5E),
            backdrop = SlideBackdrop.MESH
        ),
        "dark" to SlideTheme(
            background = Color(0x11, 0x11, 0x11), surface = Color(0x1A, 0x1A, 0x1A), text = Color.WHITE,
            textMuted = Color(0xAA, 0xAA, 0xAA), accent = Color.WHITE,
            accentAlt = Color.WHITE, border = Color(0x33, 0x33, 0x33),
            backdrop = SlideBackdrop.ACCENT_EDGE
        ),
        "nature" to SlideTheme(
            background = Color(0xFB, 0xF9, 0xF0), surface = Color(0x4A, 0x55, 0x68), text = Color(0x1A, 0x1A, 0x1A),
            textMuted = Color(0x4A, 0x55, 0x68), accent = Color(0x4A, 0x55, 0x68),
            accentAlt = Color(0x64, 0x74, 0x8B), border = Color(0xCB, 0xD5, 0xE0),
            backdrop = SlideBackdrop.WAVE
        ),
        "bold" to SlideTheme(
            background = Color(0xFF, 0xFF, 0xFF), surface = Color(0xF7, 0xC9, 0x48), text = Color(0x33, 0x33, 0x33),
            textMuted = Color(0x77, 0x77, 0x77), accent = Color(0xF7, 0xC9, 0x48),
            accentAlt = Color(0x33, 0x33, 0x33), border = Color(0xE0, 0xE0, 0xE0),
            backdrop = SlideBackdrop.RADIAL
        ),
        "warm" to SlideTheme(
            background = Color(0xFE, 0xF3, 0xE2), surface = Color(0xF6, 0xAD, 0x55), text = Color(0x34, 0x1F, 0x03),
            textMuted = Color(0x8B, 0x5A, 0x2B), accent = Color(0xDD, 0x6B, 0x20),
            accentAlt = Color(0xC6, 0x53, 0x33), border = Color(0xFB, 0xD3, 0x8D),
            backdrop = SlideBackdrop.SPLIT
        ),
        "ocean" to SlideTheme(
            background = Color(0xEB, 0xF8, 0xFF), surface = Color(0x2C, 0x52, 0x82), text = Color(0x1A, 0x36, 0x5D),
            textMuted = Color(0x4A, 0x55, 0x68), accent = Color(0x3B, 0x82, 0xF6),
            accentAlt = Color(0x0D, 0x94, 0x88), border = Color(0xBE, 0xE3, 0xF8),
            backdrop = SlideBackdrop.GLASS
        ),
        "sunset" to SlideTheme(
            background = Color(0x18, 0x10, 0x10), surface = Color(0x2D, 0x16, 0x16), text = Color(0xFE, 0xD7, 0xD7),
            textMuted = Color(0xFC, 0x81, 0x81), accent = Color(0xF9, 0x73, 0x16),
            accentAlt = Color(0xEF, 0x44, 0x44), border = Color(0x44, 0x20, 0x20),
            backdrop = SlideBackdrop.AURORA
        ),
        "cobalt" to SlideTheme(
            background = Color(0xF8, 0xFA, 0xFC), surface = Color(0x1E, 0x40, 0xAF), text = Color(0x0F, 0x17, 0x2A),
            textMuted = Color(0x64, 0x74, 0x8B), accent = Color(0x2F, 0x54, 0xEB),
            accentAlt = Color(0x09, 0x78, 0xD0), border = Color(0x18, 0x1F, 0x2E),
            backdrop = SlideBackdrop.HORIZON
        ),
        "forest" to SlideTheme(
            background = Color(0x0B, 0x10, 0x0E), surface = Color(0x14, 0x22, 0x1E), text = Color(0xD1, 0xFA, 0xE5),
            textMuted = Color(0x6E, 0xE7, 0xB7), accent = Color(0x10, 0xB9, 0x81),
            accentAlt = Color(0x04, 0x78, 0x57), border = Color(0x1A, 0x2E, 0x29),
            backdrop = SlideBackdrop.SPOTLIGHT
        ),
        "rose" to SlideTheme(
            background = Color(0x18, 0x07, 0x12), surface = Color(0x2E, 0x10, 0x20), text = Color(0xFC, 0xE7, 0xF3),
            textMuted = Color(0xF4, 0x72, 0xB6), accent = Color(0xEC, 0x48, 0x99),
            accentAlt = Color(0xDB, 0x27, 0x77), border = Color(0x4A, 0x20, 0x35),
            backdrop = SlideBackdrop.BURST
        ),
        "super_minimal" to SlideTheme(
            background = Color(0xFA, 0xFA, 0xFA), surface = Color(0x18, 0x18, 0x1B), text = Color(0x18, 0x18, 0x1B),
            textMuted = Color(0x71, 0x71, 0x7A), accent = Color(0x18, 0x18, 0x1B),
            accentAlt = Color(0x52, 0x52, 0x5B), border = Color(0xE4, 0xE4, 0xE7),
            backdrop = SlideBackdrop.GRID_ACCENT
        ),
        "monochrome_blue" to SlideTheme(
            background = Color(0xF8, 0xFA, 0xFC), surface = Color(0x0F, 0x17, 0x2A), text = Color(0x0F, 0x17, 0x2A),
            textMuted = Color(0x64, 0x74, 0x8B), accent = Color(0x2F, 0x54, 0xEB),
            accentAlt = Color(0x09, 0x78, 0xD0), border = Color(0x18, 0x1F, 0x2E),
            backdrop = SlideBackdrop.CLEAN
        ),
        "monochrome_green" to SlideTheme(
            background = Color(0x06, 0x0F, 0x0D), surface = Color(0x14, 0x22, 0x1E), text = Color(0xD1, 0xFA, 0xE5),
            textMuted = Color(0x6E, 0xE7, 0xB7), accent = Color(0x10, 0xB9, 0x81),
            accentAlt = Color(0x04, 0x78, 0x57), border = Color(0x1A, 0x2E, 0x29),
            backdrop = SlideBackdrop.CLEAN
        ),
        "pitch_deck" to SlideTheme(
            background = Color.WHITE, surface = Color(0x08, 0x08, 0x08), text = Color(0x08, 0x08, 0x08),
            textMuted = Color(0x64, 0x64, 0x64), accent = Color(0xFF, 0x52, 0x00),
            accentAlt = Color(0xFF, 0x52, 0x00), border = Color(0xE8, 0xE8, 0xE8),
            backdrop = SlideBackdrop.GEOMETRIC
        ),
        "default" to SlideTheme(
            background = Color.WHITE, surface = Color(0x34, 0x49, 0x5E), text = Color(0x2C, 0x3E, 0x50),
            textMuted = Color(0x7F, 0x8C, 0x9B), accent = Color(0x34, 0x49, 0x5E),
            accentAlt = Color(0x5D, 0x6D, 0x7E), border = Color(0xE2, 0xE8, 0xF0),
            backdrop = SlideBackdrop.CLEAN
        )
    )

    // ============================================
    // Layout Constants
    // ============================================

    private const val SLIDE_WIDTH = 960.0
    /**
     * 960x540 points is a 16:9 slide, 13.33 by 7.5 inches at 72 points per inch. All shape
     * coordinates here use this space.
     */
    private const val SLIDE_HEIGHT = 540.0

    enum class AccentStyle { TOP_STRIPE, LEFT_STRIPE, ACCENT_HEADER, BOTTOM_BAR }

    private fun addStyledShape(slide: XSLFSlide, x: Double, y: Double, width: Double, height: Double,
                          theme: SlideTheme, style: AccentStyle, index: Int = 0): XSLFAutoShape {
        val shape = addCard(slide, x, y, width, height, theme.surface, theme.border)
        // Cards alternate accent colors by index parity. The stripe gradients below use the other
        // accent as their second color, so neighbouring cards mirror each other.
        val accentColor = if (index % 2 == 0) theme.accent else theme.accentAlt

        when (style) {
            AccentStyle.TOP_STRIPE -> {
                // Inset 1pt on each side so the 4pt stripe stays inside the card's border.
                addRoundRect(slide, x + 1, y, width - 2, 4.0, accentColor, if (index % 2 == 0) theme.accentAlt else theme.accent)
            }
            AccentStyle.LEFT_STRIPE -> {
                // The stripe is inset 8pt from top and bottom, so it is 16pt shorter than the
                // card.
                fillRect(slide, x, y + 8.0, 5.0, height - 16.0, accentColor)
            }
            AccentStyle.ACCENT_HEADER -> {
                // The 36pt header band is 85% surface and 15% accent, a light tint of the accent.
                fillRect(slide, x + 1, y + 1, width - 2, 36.0, blendColor(accentColor, theme.surface, 0.85))
            }
            AccentStyle.BOTTOM_BAR -> {
                // The bar is inset 12pt on each side and ends 6pt above the card's bottom edge.
                addRoundRect(slide, x + 12, y + height - 10, width - 24, 4.0, accentColor, if (index % 2 == 0) theme.accentAlt else theme.accent)
            }
        }
        return shape
    }

    // ============================================
    // Visual Effects (Shadow, Styled Shapes)
    // ============================================

    /**
     * Add outer shadow effect to a shape
     */
    private fun applyShadow(shape: XSLFAutoShape, blurPt: Double = 8.0, distPt: Double = 0.75,
                            alpha: Int = 6, angle: Double = 90.0) {
        // Any failure in the raw XML edits is swallowed, so the shape is kept, just without a
        // shadow.
        try {
            val ctShape = shape.xmlObject as CTShape
            val spPr = ctShape.spPr ?: ctShape.addNewSpPr()
            val effectLst = spPr.addNewEffectLst()
            val outerShdw = effectLst.addNewOuterShdw()
            // DrawingML measures shadow blur and distance in EMU, 12700 per point, so the default
            // 8pt blur becomes 101600 and 0.75pt becomes 9525.
            outerShdw.blurRad = (blurPt * 12700).toLong()
            outerShdw.dist = (distPt * 12700).toLong()
            // Direction is in 60000ths of a degree, so 90 becomes 5400000, which casts the shadow
            // straight down.
            outerShdw.dir = (angle * 60000).toInt()

            val srgbClr = outerShdw.addNewSrgbClr()
            srgbClr.setVal(byteArrayOf(0, 0, 0))
            // Alpha is in thousandths of a percent, so the default 6 becomes 6000, a 6% opaque
            // black.
            srgbClr.addNewAlpha().setVal(alpha * 1000)
        } catch (e: Exception) {}
    }

    /**
     * Add a text box with styled runs
     */
    private fun addTextBox(slide: XSLFSlide, runs: List<StyledRun>, x: Double, y: Double,
                      width: Double, height: Double, align: TextParagraph.TextAlign = TextParagraph.TextAlign.LEFT,
                      lineSpacing: Double? = null): XSLFTextBox {
        val textBox = slide.createTextBox()
        textBox.anchor = Rectangle2D.Double(x, y, width, height)
        textBox.clearText()
        textBox.isWordWrap = true
        // NORMAL autofit lets text shrink to fit the anchor instead of spilling out of it.
        textBox.textAutofit = TextShape.TextAutofit.NORMAL

        val para = textBox.addNewTextParagraph()
        para.textAlign = align
        if (lineSpacing != null) {
            para.lineSpacing = lineSpacing
        }

        for (styledRun in runs) {
            val run = para.addNewTextRun()
            run.setText(styledRun.text)
            run.setFontFamily(styledRun.fontFamily)
            run.setFontSize(styledRun.fontSize)
            run.setFontColor(styledRun.color)
            run.setBold(styledRun.bold)
            run.setItalic(styledRun.italic)
        }

        // Remove the leading empty paragraph
        if (textBox.textParagraphs.size > 1) {
            val firstPara = textBox.textParagraphs[0]
            val firstText = firstPara.text
            if (firstText.isBlank()) {
                textBox.textParagraphs.removeAt(0)
            }
        }

        return textBox
    }

    private fun getBackgroundProperties(
        slide: XSLFSlide
    ): org.openxmlformats.schemas.presentationml.x2006.main.CTBackgroundProperties {
        val ctSlide = slide.xmlObject
        val cSld = ctSlide.cSld
        // Missing bg and bgPr elements are created here, so callers always get a writable
        // properties element.
        val bg = if (cSld.isSetBg) cSld.bg else cSld.addNewBg()
        return if (bg.isSetBgPr) bg.bgPr else bg.addNewBgPr()
    }

    private fun setSolidBackground(slide: XSLFSlide, color: Color) {
        try {
            val bgPr = getBackgroundProperties(slide)
            // Background properties may hold only one fill. Every existing kind is removed before
            // the new one is added, so repeated calls replace the fill instead of stacking a
            // second one.
            if (bgPr.isSetGradFill) bgPr.unsetGradFill()
            if (bgPr.isSetPattFill) bgPr.unsetPattFill()
            if (bgPr.isSetSolidFill) bgPr.unsetSolidFill()

            val solidFill = bgPr.addNewSolidFill()
            val srgbClr = solidFill.addNewSrgbClr()
            // Components are 0..255, so toByte wraps values above 127 to negatives, but the bit
            // pattern is unchanged: 0xF0 becomes -16 and is still written as F0.
            srgbClr.setVal(byteArrayOf(color.red.toByte(), color.green.toByte(), color.blue.toByte()))
        } catch (e: Exception) {
            // If the raw XML route throws, POI's high-level background API sets the same solid
            // color.
            slide.background.fillColor = color
        }
    }

    /**
     * The background fill is set first. Decorative shapes are then added in order, so later shapes
     * sit above earlier ones and below anything added to the slide after this call.
     */
    private fun applyBackdrop(slide: XSLFSlide, theme: SlideTheme) {
        when (theme.backdrop) {
            SlideBackdrop.CLEAN -> setSolidBackground(slide, theme.background)

            SlideBackdrop.GRADIENT -> setGradientBackground(
                slide,
                theme.background,
                blendColor(theme.background, blendColor(theme.accent, theme.surface, 0.6), 0.4),
                135.0
            )

            SlideBackdrop.MESH -> {
                setGradientBackground(
                    slide,
                    blendColor(theme.accent, theme.background, 0.65),
                    blendColor(theme.accentAlt, theme.background, 0.7),
                    135.0
                )
                // Coordinates are points on the 960x540 slide. Negative or large offsets let
                // shapes bleed off the edges: this circle spans x 720..1000 and starts 81 above
                // the top.
                addCircle(slide, 720.0, -81.0, 280.0, withAlpha(theme.accent, 25))
                addCircle(slide, -48.0, 297.0, 220.0, withAlpha(theme.accentAlt, 20))
                addCircle(slide, 384.0, 378.0, 160.0, withAlpha(theme.accent, 18))
            }

            SlideBackdrop.CORNER_GLOW -> {
                setSolidBackground(slide, theme.background)
                addCircle(slide, 576.0, 243.0, 360.0, withAlpha(theme.accent, 30))
                addCircle(slide, -76.8, -54.0, 200.0, withAlpha(theme.accentAlt, 18))
            }

            SlideBackdrop.ACCENT_EDGE -> {
                setSolidBackground(slide, theme.background)
                addGradientRect(slide, 0.0, 0.0, 6.0, SLIDE_HEIGHT, theme.accent, theme.accentAlt, 180.0)
                addRoundRect(slide, 0.0, SLIDE_HEIGHT - 3.0, SLIDE_WIDTH, 3.0, withAlpha(theme.accent, 60), withAlpha(theme.accentAlt, 60))
            }

            // DOTS, NOISE and GRID_ACCENT all use the same light diagonal hatch pattern.
            SlideBackdrop.DOTS -> setPatternBackground(slide, theme)

            SlideBackdrop.WAVE -> {
                setSolidBackground(slide, theme.background)
                addEllipse(slide, -144.0, 351.0, 1248.0, 243.0, withAlpha(theme.accent, 22))
                addEllipse(slide, -96.0, 405.0, 1152.0, 189.0, withAlpha(theme.accentAlt, 18))
                addRoundRect(slide, 0.0, 0.0, SLIDE_WIDTH, 3.0, theme.accent, theme.accentAlt)
            }

            SlideBackdrop.RADIAL -> {
                // RADIAL is built from a linear left-to-right gradient (angle 0) plus a
                // translucent circle.
                val edge = blendColor(theme.accent, theme.background, 0.75)
                setGradientBackground(slide, theme.background, edge, 0.0)
                addCircle(slide, 300.0, 90.0, 360.0, withAlpha(theme.accent, 20))
            }

            SlideBackdrop.SPLIT -> {
                setSolidBackground(slide, theme.background)
                addGradientRect(
                    slide,
                    0.0,
                    0.0,
                    SLIDE_WIDTH * 0.38,
                    SLIDE_HEIGHT,
                    theme.accent,
                    blendColor(theme.accent, theme.background, 0.4),
                    180.0
                )
            }

            SlideBackdrop.GLASS -> {
                val topColor = blendColor(theme.accent, theme.background, 0.85)
                setGradientBackground(slide, topColor, theme.background, 135.0)
                addCircle(slide, 576.0, 108.0, 300.0, withAlpha(theme.accent, 15))
                addCircle(slide, 144.0, 297.0, 200.0, withAlpha(theme.accentAlt, 12))
            }

            SlideBackdrop.AURORA -> {
                val base = theme.background
                val glowMid = blendColor(base, theme.accent, 0.15)
                setGradientBackground(slide, base, glowMid, 135.0)
                addEllipse(slide, -96.0, -108.0, 672.0, 324.0, withAlpha(theme.accent, 18))
                addEllipse(slide, 384.0, 162.0, 672.0, 324.0, withAlpha(theme.accentAlt, 15))
                addCircle(slide, 192.0, 378.0, 180.0, withAlpha(theme.accent, 12))
            }

            SlideBackdrop.HORIZON -> {
                setSolidBackground(slide, theme.background)
                addGradientRect(
                    slide,
                    0.0,
                    SLIDE_HEIGHT * 0.55,
                    SLIDE_WIDTH,
                    SLIDE_HEIGHT * 0.45,
                    withAlpha(theme.accent, 18),
                    withAlpha(theme.accentAlt, 25),
                    0.0
                )
                addRoundRect(slide, 0.0, 0.0, SLIDE_WIDTH, 2.0, theme.accent, theme.accentAlt)
            }

            SlideBackdrop.SPOTLIGHT -> {
                val base = blendColor(theme.background, theme.accent, 0.05)
                setSolidBackground(slide, base)
                addCircle(slide, 528.0, 189.0, 450.0, withAlpha(theme.accent, 16))
            }

            SlideBackdrop.BURST -> {
                setSolidBackground(slide, theme.background)
                addCircle(slide, 816.0, -81.0, 400.0, withAlpha(theme.accent, 22))
                addCircle(slide, 768.0, -54.0, 280.0, withAlpha(theme.accentAlt, 16))
                addCircle(slide, 864.0, -27.0, 160.0, withAlpha(theme.accent, 12))
            }

            SlideBackdrop.DIAGONAL_STRIPE -> {
                val stripeColor = blendColor(theme.background, theme.accent, 0.08)
                setGradientBackground(slide, theme.background, stripeColor, 45.0)
                addRoundRect(slide, 0.0, SLIDE_HEIGHT - 4.0, SLIDE_WIDTH, 4.0, theme.accent, theme.accentAlt)
            }

            SlideBackdrop.GEOMETRIC -> {
                setSolidBackground(slide, theme.background)
                // GEOMETRIC positions scale with the slide size: 0.75*960 = 720 and 0.1*540 = 54.
                addCircle(slide, SLIDE_WIDTH * 0.75, SLIDE_HEIGHT * 0.1, 120.0, withAlpha(theme.accent, 18))
                addCircle(slide, SLIDE_WIDTH * 0.82, SLIDE_HEIGHT * 0.25, 80.0, withAlpha(theme.accentAlt, 15))
                addCircle(slide, SLIDE_WIDTH * 0.7, SLIDE_HEIGHT * 0.32, 60.0, withAlpha(theme.accent, 12))
                // The bar fades from solid accent to fully transparent across 40% of the width
                // (384pt).
                addRoundRect(
                    slide,
                    0.0,
                    SLIDE_HEIGHT - 3.0,
                    SLIDE_WIDTH * 0.4,
                    3.0,
                    theme.accent,
                    withAlpha(theme.accent, 0)
                )
            }

            SlideBackdrop.GRID_ACCENT -> {
                setPatternBackground(slide, theme)
                addRoundRect(slide, 0.0, 0.0, 4.0, SLIDE_HEIGHT, theme.accent, theme.accent)
            }

            SlideBackdrop.PRISM -> {
                val tint = blendColor(theme.accent, theme.accentAlt, 0.5)
                setGradientBackground(
                    slide,
                    blendColor(theme.background, theme.accent, 0.08),
                    blendColor(theme.background, theme.accentAlt, 0.12),
                    135.0
                )
                addCircle(slide, 288.0, 54.0, 200.0, withAlpha(tint, 15))
            }

            SlideBackdrop.RINGS -> {
                setSolidBackground(slide, theme.background)
                addCircle(slide, 320.0, 110.0, 320.0, withAlpha(theme.accent, 14))
                // A semi-opaque circle in the background color covers the middle of the first
                // circle, so the accent reads as a ring.
                addCircle(slide, 360.0, 150.0, 240.0, withAlpha(theme.background, 80))
                addCircle(slide, 400.0, 190.0, 160.0, withAlpha(theme.accent, 10))
            }

            SlideBackdrop.NOISE -> setPatternBackground(slide, theme)
        }
    }

    private fun setGradientBackground(slide: XSLFSlide, from: Color, to: Color, angleDeg: Double) {
        try {
            val bgPr = getBackgroundProperties(slide)
            if (bgPr.isSetSolidFill) bgPr.unsetSolidFill()
            if (bgPr.isSetPattFill) bgPr.unsetPattFill()
            if (bgPr.isSetGradFill) bgPr.unsetGradFill()

            val gradFill = bgPr.addNewGradFill()
            val lin = gradFill.addNewLin()
            // Angle is in 60000ths of a degree (135 becomes 8100000). Scaled lets the angle follow
            // the slide's aspect ratio.
            lin.ang = (angleDeg * 60000).toInt()
            lin.scaled = true

            val gsLst = gradFill.addNewGsLst()
            val stop1 = gsLst.addNewGs()
            // Stop positions are in thousandths of a percent: 0 is the start, 100000 the end.
            stop1.pos = 0
            val fromClr = stop1.addNewSrgbClr()
            fromClr.setVal(byteArrayOf(from.red.toByte(), from.green.toByte(), from.blue.toByte()))

            val stop2 = gsLst.addNewGs()
            stop2.pos = 100000
            val toClr = stop2.addNewSrgbClr()
            toClr.setVal(byteArrayOf(to.red.toByte(), to.green.toByte(), to.blue.toByte()))
        } catch (e: Exception) {
            // If the gradient cannot be written, the slide falls back to a solid fill in the start
            // color.
            setSolidBackground(slide, from)
        }
    }

    private fun setPatternBackground(slide: XSLFSlide, theme: SlideTheme) {
        try {
            val bgPr = getBackgroundProperties(slide)
            if (bgPr.isSetSolidFill) bgPr.unsetSolidFill()
            if (bgPr.isSetGradFill) bgPr.unsetGradFill()
            if (bgPr.isSetPattFill) bgPr.unsetPattFill()

            val pattFill = bgPr.addNewPattFill()
            pattFill.prst = STPresetPatternVal.LT_DN_DIAG

            val fgClr = pattFill.addNewFgClr()
            val fgSrgb = fgClr.addNewSrgbClr()
            fgSrgb.setVal(
                byteArrayOf(theme.accent.red.toByte(), theme.accent.green.toByte(), theme.accent.blue.toByte())
            )
            fgSrgb.addNewAlpha().setVal(12_000)

            val bgClr = pattFill.addNewBgClr()
            val bgSrgb = bgClr.addNewSrgbClr()
            bgSrgb.setVal(
                byteArrayOf(theme.background.red.toByte(), theme.background.green.toByte(), theme.background.blue.toByte())
            )
        } catch (e: Exception) {
            // If the pattern cannot be written, a plain background color is used instead.
            setSolidBackground(slide, theme.background)
        }
    }

    private fun blendColor(from: Color, to: Color, factor: Double): Color {
        // A factor of 0 returns from and 1 returns to. Blending white into black at 0.25 gives
        // 255*0.75 = 191.25, truncated to 191. The clamp keeps factors outside 0..1 from producing
        // invalid channels.
        val r = (from.red * (1 - factor) + to.red * factor).toInt().coerceIn(0, 255)
        val g = (from.green * (1 - factor) + to.green * factor).toInt().coerceIn(0, 255)
        val b = (from.blue * (1 - factor) + to.blue * factor).toInt().coerceIn(0, 255)
        return Color(r, g, b)
    }

    private fun addBackgroundImage(ppt: XMLSlideShow, slide: XSLFSlide, src: String) {
        try {
            // For a data URI only the part after the first comma is decoded. A URI without a comma
            // gives an empty string and no image. Any other src is taken as raw base64.
            val dataString = if (src.startsWith("data:")) src.substringAfter(",", "") else src
            if (dataString.isBlank()) return

            // The basic Base64 decoder rejects whitespace, so line breaks in the payload are
            // stripped first.
            val clean = dataString.replace("\\s".toRegex(), "")
            val bytes = Base64.getDecoder().decode(clean)
            // If src contains "png" anywhere it is stored as PNG; every other src is stored as
            // JPEG.
            val pictureData = if (src.contains("png")) PictureData.PictureType.PNG else PictureData.PictureType.JPEG
            val pd = ppt.addPicture(bytes, pictureData)
            val pic = slide.createPicture(pd)
            pic.anchor = Rectangle2D.Double(0.0, 0.0, SLIDE_WIDTH, SLIDE_HEIGHT)

            // The overlay is created after the picture so it sits above it. Alpha 140 of 255
            // (about 55% black) darkens the image under any text added later.
            val overlay = slide.createAutoShape()
            overlay.shapeType = org.apache.poi.sl.usermodel.ShapeType.RECT
            overlay.anchor = Rectangle2D.Double(0.0, 0.0, SLIDE_WIDTH, SLIDE_HEIGHT)
            overlay.fillColor = Color(0, 0, 0, 140)
            overlay.lineColor = Color(0, 0, 0, 0)
            overlay.lineWidth = 0.0
        } catch (e: Exception) {
            // Errors are logged and the slide continues. A failure before the overlay leaves
            // neither picture nor overlay.
            println("[PPTX] Background image error: ${e.message}")
        }
    }

    private fun hasBackgroundImage(el: Element): Boolean {
        // True when either a data-bg attribute exists or the inline style mentions
        // background-image.
        return el.hasAttr("data-bg") || el.attr("style").contains("background-image")
    }

    private fun addCircle(slide: XSLFSlide, x: Double, y: Double, size: Double, color: Color) {
        val circle = slide.createAutoShape()
        circle.shapeType = org.apache.poi.sl.usermodel.ShapeType.ELLIPSE
        // x and y are the top-left corner of the bounding square, and size is the diameter.
        circle.anchor = Rectangle2D.Double(x, y, size, size)
        circle.fillColor = color
        circle.lineColor = Color(0, 0, 0, 0)
        circle.lineWidth = 0.0
    }

    /**
     * Add an ellipse shape
     */
    private fun addEllipse(slide: XSLFSlide, x: Double, y: Double, width: Double, height: Double, color: Color) {
        val ellipse = slide.createAutoShape()
        ellipse.shapeType = org.apache.poi.sl.usermodel.ShapeType.ELLIPSE
        ellipse.anchor = Rectangle2D.Double(x, y, width, height)
        ellipse.fillColor = color
        ellipse.lineColor = Color(0, 0, 0, 0)
        ellipse.lineWidth = 0.0
    }

    /**
     * Create Color with alpha transparency
     */
    private fun withAlpha(color: Color, alpha: Int): Color {
        // Alpha is 0..255, so 25 is about 10% opaque. Values outside that range make the Color
        // constructor throw.
        return Color(color.red, color.green, color.blue, alpha)
    }

    /**
     * Get theme-based color with alpha
     */
    private fun withThemeAlpha(theme: SlideTheme, alpha: Int): Color {
        // Always tints the theme accent, never accentAlt.
        return Color(theme.accent.red, theme.accent.green, theme.accent.blue, alpha)
    }

    /**
     * Add circle with centered text - uses PPTX native auto shape
     */
    private fun addLabeledCircle(slide: XSLFSlide, centerX: Double, y: Double, size: Double, color: Color,
                       label: String, textColor: Color, fontSize: Double) {
        val circle = slide.createAutoShape()
        circle.shapeType = org.apache.poi.sl.usermodel.ShapeType.ELLIPSE
        // centerX is used as the left edge. The diameter is size*2, so size acts as a radius.
        circle.anchor = Rectangle2D.Double(centerX, y, size * 2, size * 2)
        circle.fillColor = color
        circle.lineColor = color
        circle.lineWidth = 0.0

        // Add centered text in circle
        addTextBox(
            slide, label, centerX, y + 2, size * 2, size * 2 - 4,
            fontSize, textColor, align = TextParagraph.TextAlign.CENTER
        )
    }

    /**
     * perPage is total clamped to 1..max, and pages is the rounded-up quotient. For total 7 and
     * max 3 this gives 3 pages of 3, total 2 gives 1 page of 2, and total 0 gives 0 pages of 1.
     */
    private fun paginate(total: Int, max: Int = 3): Pair<Int, Int> {
        val perPage = total.coerceIn(1, max)
        return Pair((total + perPage - 1) / perPage, perPage)
    }

}
