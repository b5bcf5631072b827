/*
 * Turns HTML slide decks into .pptx byte arrays with Apache POI, by three routes. convert(file)
 * runs a bundled Python capture script and places each returned PNG as a full-slide picture, while
 * convert(html) tries renderHtmlSlides and falls back to convertHtml2 on any exception;
 * renderHtmlSlides lays a captured image under measured, editable text boxes. convertHtml2 parses
 * the HTML with Jsoup, resolves a SlideTheme from inline CSS variables or a named palette, and
 * sends each section.slide through renderSlide. renderSlide paints a backdrop, then picks a layout
 * renderer by CSS class. Every renderer places shapes in a fixed 960 by 540 point frame through
 * shared helpers such as addTextBox, fillRect, addRoundRect and addStyledShape, and CustomPalette
 * and SlideBackdrop turn palette JSON and CSS values into the SlideTheme those renderers read.
 */
package io.soltemex.governor.aia

import java.awt.Color
import java.awt.Dimension
import java.awt.geom.Rectangle2D
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.Base64
import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.json.Json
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
import org.apache.poi.sl.usermodel.PictureData
import org.apache.poi.sl.usermodel.ShapeType
import org.apache.poi.sl.usermodel.TextParagraph
import org.apache.poi.sl.usermodel.TextShape
import org.apache.poi.sl.usermodel.VerticalAlignment
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.apache.poi.xslf.usermodel.XSLFAutoShape
import org.apache.poi.xslf.usermodel.XSLFSlide
import org.apache.poi.xslf.usermodel.XSLFTextBox
import org.apache.poi.xslf.usermodel.XSLFTextRun
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode
import org.jsoup.select.Elements
import org.openxmlformats.schemas.drawingml.x2006.main.CTLineProperties
import org.openxmlformats.schemas.drawingml.x2006.main.STPresetPatternVal
import org.openxmlformats.schemas.drawingml.x2006.main.STShapeType
import org.openxmlformats.schemas.presentationml.x2006.main.CTShape

/**
 * AIA PPTX Converter — HTML 슬라이드를 PPTX 파워포인트 편집 가능한 도형으로 변환
 *
 * 핵심 원칙:
 * - HTML에서 텍스트/위치/색상 추출 → 네이티브 PowerPoint 도형 생성
 * - 슬라이드 타입별 레이아웃 변환
 *
 * 출력: Apache POI 기반 .pptx (편집 가능 텍스트/도형)
 */
object AiaPptxConverter {


    /**
     * Card 'accent' variation.
     */
    enum class AccentStyle {
        /**
         * Each value selects one decoration in addStyledShape: a 4-point rounded stripe along the
         * top, a 5-point bar down the left side, a 36-point tinted header band, or a 4-point bar
         * inset 12 points above the bottom edge. cardStyleFor picks one value per slide, and every
         * card that slide's renderer draws receives it.
         */
        TOP_STRIPE, LEFT_STRIPE, ACCENT_HEADER, BOTTOM_BAR
    }

    // Built-in palettes by theme name
    val palettes: Map<String, SlideTheme> = mapOf(
        "paper" to SlideTheme(parseHexColor("FAF8F4"), parseHexColor("FFFFFF"), parseHexColor("1A1A1A"), parseHexColor("555555"), parseHexColor("B35C2A"),
            parseHexColor("2A7B6F"), parseHexColor("E0DCD4"), SlideBackdrop.GRADIENT),
        "ivory" to SlideTheme(parseHexColor("F5F0E8"), parseHexColor("FEFCF8"), parseHexColor("2C2418"), parseHexColor("7A6E5C"), parseHexColor("C87D3A"),
            parseHexColor("3A8A7A"), parseHexColor("DDD5C8"), SlideBackdrop.MESH),
        "frost" to SlideTheme(parseHexColor("EFF3F8"), parseHexColor("FFFFFF"), parseHexColor("1A2332"), parseHexColor("5A6A7A"), parseHexColor("2E6ED9"),
            parseHexColor("1BA8A0"), parseHexColor("D4DEE8"), SlideBackdrop.CORNER_GLOW),
        "bloom" to SlideTheme(parseHexColor("FDF6F8"), parseHexColor("FFFFFF"), parseHexColor("2A1F24"), parseHexColor("6B5560"), parseHexColor("D4588A"),
            parseHexColor("E89040"), parseHexColor("EEDDE4"), SlideBackdrop.GRADIENT),
        "sage" to SlideTheme(parseHexColor("F0F4ED"), parseHexColor("FAFCF8"), parseHexColor("1A2818"), parseHexColor("5A6A52"), parseHexColor("3A8A5A"),
            parseHexColor("7AAA40"), parseHexColor("D4DEC8"), SlideBackdrop.MESH),
        "neon" to SlideTheme(parseHexColor("F4F2F8"), parseHexColor("FFFFFF"), parseHexColor("1A1530"), parseHexColor("5E5478"), parseHexColor("7C3AED"),
            parseHexColor("06B6D4"), parseHexColor("DDD8E8"), SlideBackdrop.AURORA),
        "mono" to SlideTheme(parseHexColor("F5F5F5"), parseHexColor("FFFFFF"), parseHexColor("1A1A1A"), parseHexColor("6B6B6B"), parseHexColor("333333"),
            parseHexColor("888888"), parseHexColor("E0E0E0"), SlideBackdrop.ACCENT_EDGE),
        "ocean" to SlideTheme(parseHexColor("EDF4F8"), parseHexColor("FAFEFF"), parseHexColor("0D2137"), parseHexColor("4A6A82"), parseHexColor("0077B6"),
            parseHexColor("00B4D8"), parseHexColor("CCE0EC"), SlideBackdrop.WAVE),
        "ember" to SlideTheme(parseHexColor("FBF5F0"), parseHexColor("FFFCFA"), parseHexColor("2C1810"), parseHexColor("7A5A48"), parseHexColor("D94F00"),
            parseHexColor("F5A623"), parseHexColor("E8DDD4"), SlideBackdrop.BURST),
        "lavender" to SlideTheme(parseHexColor("F6F2FA"), parseHexColor("FEFCFF"), parseHexColor("221832"), parseHexColor("6A5A7E"), parseHexColor("9B59B6"),
            parseHexColor("E74C8B"), parseHexColor("E2D8EC"), SlideBackdrop.GLASS)
    )

    /**
     * Width of the slide frame in points. All three builders set a 960 by 540 page size with their
     * own Dimension calls, and every renderer positions shapes against these two constants, so
     * both have to change together.
     */
    private const val SLIDE_WIDTH = 960.0
    /**
     * Several renderers centre content vertically by subtracting the block height from this value
     * and halving the rest; for example, a 200-point block starts at (540 - 200) / 2 = 170.
     */
    private const val SLIDE_HEIGHT = 540.0
    private const val FONT_SANS = "Malgun Gothic"
    private const val FONT_SERIF = "Palatino Linotype"
    private const val MARGIN_X = 54.0
    private const val MARGIN_Y = 48.0

    /**
     * margin and PADDING both equal 54, the same left edge that CONTENT_WIDTH assumes, and they
     * serve as the left x for the title, icon-list, step, highlight, column and media layouts.
     */
    private const val margin = 54.0
    /**
     * padding is 48, not 54. Layouts that use it (triple comparison, table, process, grid) span
     * SLIDE_WIDTH - 96 = 864 points rather than CONTENT_WIDTH, and the timeline headline sits at
     * padding + 20 = 68.
     */
    private const val padding = 48.0
    private const val PADDING = 54.0

    // Box width in points.
    private const val CONTENT_WIDTH = 852.0  // 960 - 2 * 54

    // Capture each slide to PNG with slide_capture.py and rebuild a PPTX of full-slide images
    fun convert(file: File): ByteArray {
        // One temporary directory holds both the extracted script and the PNGs the script writes.
        // The finally block deletes it recursively, so every PNG path must be read before the
        // method returns.
        val tmpDir = Files.createTempDirectory("aiad-zero").toFile()
        try {
            // The capture script ships as a classpath resource and is copied to disk because
            // python3 needs a file path. A missing resource fails before any process starts.
            val scriptStream = AiaPptxConverter::class.java.getResourceAsStream("/scripts/slide_capture.py")
                ?: throw IllegalStateException("slide_capture.py not found in resources")
            val scriptFile = File(tmpDir, "slide_capture.py").apply { writeBytes(scriptStream.readBytes()) }

            // The arguments are the script path, the input HTML path and the output directory, in
            // that order. redirectErrorStream merges stderr into stdout, so the error message on a
            // non-zero exit carries the text of both streams.
            val proc = ProcessBuilder("python3", scriptFile.absolutePath, file.absolutePath, tmpDir.absolutePath)
                .redirectErrorStream(true)
                .start()
            // All output is read before waitFor, so the child cannot stall on a full output pipe.
            // readText returns only once the process closes its output.
            val resultJson = proc.inputStream.bufferedReader().readText()
            val exitCode = proc.waitFor()
            if (exitCode != 0) throw RuntimeException("slide_capture.py failed (exit=$exitCode): $resultJson")

            // Only the last line of the trimmed output is parsed, so the script may print progress
            // lines first. It must finish with an object such as {"slides": ["/tmp/x/1.png",
            // ...]}.
            val result = Json.parseToJsonElement(resultJson.trim().lines().last()).jsonObject
            // A missing slides key gives an empty list, and the next check reports that the same
            // way as zero captured slides.
            val pngPaths = result["slides"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
            if (pngPaths.isEmpty()) throw RuntimeException("No slides captured")

            val ppt = XMLSlideShow()
            // The page size matches SLIDE_WIDTH by SLIDE_HEIGHT, so a picture anchored at (0, 0,
            // 960, 540) covers its slide exactly.
            ppt.pageSize = java.awt.Dimension(960, 540)
            for (pngPath in pngPaths) {
                // Each PNG is read fully into the presentation's picture store and placed on its
                // own slide, in the order the script listed them.
                val pd = ppt.addPicture(File(pngPath).readBytes(), PictureData.PictureType.PNG)
                val slide = ppt.createSlide()
                val pic = slide.createPicture(pd)
                pic.anchor = Rectangle2D.Double(0.0, 0.0, SLIDE_WIDTH, SLIDE_HEIGHT)
            }
            // The slide show is written to memory and closed before the finally block removes the
            // temporary files it was built from.
            val out = ByteArrayOutputStream()
            ppt.write(out)
            ppt.close()
            return out.toByteArray()
        } finally {
            tmpDir.deleteRecursively()
        }
    }

    // {class:"slide"}가 있으면 브라우저 렌더링, 없으면 2차 파서.
    // 브라우저 경로 실패 시 2차 파서로 폴백해서 무조건 산출물을 만든다.
    fun convert(html: String, theme: String = "paper"): ByteArray {
        // The route is decided by a plain substring test. Any class attribute that begins with
        // slide, such as slide-content, also matches; a class list that has slide in a later
        // position does not.
        if (html.contains("class=\"slide")) {
            // Any exception from the browser route is logged with only the first line of its
            // message, and the method continues to convertHtml2. The caller therefore gets bytes
            // unless the fallback throws as well.
            try { return renderHtmlSlides(html, theme) }
            catch (e: Exception) { println("[AIA-PPTX] 브라우저 변환 실패, 옛 변환으로: ${e.message?.lineSequence()?.firstOrNull()}") }
        }
        // Reached both when the marker is absent and after a failed browser render. The theme
        // string is passed on as the palette name.
        return convertHtml2(html, theme)
    }

    /**
     * Builds a deck whose slides are captured images overlaid with editable text.
     * PdfRenderer.renderSlides supplies one image per slide plus a JSON array of per-slide
     * objects. The slide count follows the images, and a slide that has no JSON entry keeps only
     * its picture.
     */
    fun renderHtmlSlides(html: String, theme: String = "paper"): ByteArray {
        // 공용 추출기로 슬라이드별 스크린샷 + 텍스트/메모 수집
        val raw = PdfRenderer.renderSlides(html, theme)
        // textJson is an array indexed like backgrounds. Each element may hold "boxes" (measured
        // text blocks handled by addTextLines) and "notes".
        val slidesData = Json.parseToJsonElement(raw.textJson).jsonArray

        val ppt = XMLSlideShow()
        ppt.pageSize = java.awt.Dimension(960, 540)
        val captures = raw.backgrounds

        captures.forEachIndexed { idx, png ->
            val slide = ppt.createSlide()
            // The captured bytes are registered as JPEG picture data and stretched to the full 960
            // by 540 frame, beneath the text boxes added next.
            val pd = ppt.addPicture(png, PictureData.PictureType.JPEG)
            val pic = slide.createPicture(pd)
            pic.anchor = Rectangle2D.Double(0.0, 0.0, SLIDE_WIDTH, SLIDE_HEIGHT)

            // return@forEachIndexed skips only the text and notes for this slide. The picture
            // slide already exists, so the deck still has one slide per capture.
            val sd = slidesData.getOrNull(idx)?.jsonObject ?: return@forEachIndexed
            // Boxes are added in array order after the picture, so later boxes stack above earlier
            // ones and all of them lie above the background.
            sd["boxes"]?.jsonArray?.forEach { box -> addTextLines(slide, box.jsonObject) }

            // 발표자 노트 — PowerPoint 노트 영역에 보존
            val notes = sd["notes"]?.jsonPrimitive?.contentOrNull
            // Notes go into the first placeholder on the notes slide that has a text body;
            // clearText runs first so only the given notes remain. Any failure while attaching
            // them is swallowed, and the deck is still returned.
            if (!notes.isNullOrBlank()) try {
                val notesSlide = ppt.getNotesSlide(slide)
                notesSlide.placeholders
                    .firstOrNull { it.textBody != null }
                    ?.apply { clearText(); setText(notes) }
            } catch (e: Exception) { /* 노트 첨부 실패는 치명적 아님 */ }
        }

        // Written to memory and closed, the same way the other two builders finish.
        val out = ByteArrayOutputStream()
        ppt.write(out)
        ppt.close()
        return out.toByteArray()
    }

    /**
     * Places the measured text lines of [obj] in one non-wrapping text box whose
     * line height is fixed to the measured pitch.
     */
    private fun addTextLines(slide: XSLFSlide, obj: JsonObject) {
        // Expected keys are lines (an array of lines, each an array of styled segments), pitch,
        // minX, maxX, x, w, firstMid and an optional align. Missing numeric keys read as 0.0
        // through jsonDouble.
        val lines = obj["lines"]?.jsonArray ?: return
        if (lines.isEmpty()) return
        val pitch = jsonDouble(obj, "pitch")
        // Written as !(pitch > 0) so a NaN pitch is rejected together with zero and negative
        // values. A zero pitch would give a zero-height box and a zero fixed line height.
        if (!(pitch > 0)) return

        val align = obj["align"]?.jsonPrimitive?.contentOrNull
        // rectW is the measured width of the inked text, and w is the width of the block that
        // contains it. hasLead is true only when the text is more than 3 points narrower than its
        // block, which leaves free room for alignment to show.
        val rectW = jsonDouble(obj, "maxX") - jsonDouble(obj, "minX")
        val hasLead = rectW < jsonDouble(obj, "w") - 3.0
        // Centre or right alignment is kept only when such free room exists. Text that fills its
        // block, or any other align value, is laid out from the left at minX.
        val textAlign = if (align != null && align in setOf("center", "right") && hasLead) align else "left"

        // Extra width: a quarter of the text width, at least 24.
        val extra = max(rectW * 0.25, 24.0)
        // The box is wider than the measured text so that a substituted font cannot force a wrap.
        // Example: minX 100, maxX 300, x 80 and w 400 give rectW 200 and extra 50. Centred text
        // then gets a box at x 55 with width 450, right-aligned text x 30 with width 450, and
        // left-aligned text x 100 with width 250.
        val (boxX, boxW) = when (textAlign) {
            "center" -> Pair(jsonDouble(obj, "x") - extra / 2, jsonDouble(obj, "w") + extra) // widen about the rect center
            "right" -> Pair(jsonDouble(obj, "x") - extra, jsonDouble(obj, "w") + extra)
            else -> Pair(jsonDouble(obj, "minX"), rectW + extra)
        }

        val box = slide.createTextBox()
        // The top edge sits half a pitch above the first line's measured middle, and the height is
        // one pitch per line. For example, firstMid 120, pitch 20 and three lines give y 110 and
        // height 60. The width is floored at 4 points.
        box.setAnchor(Rectangle2D.Double(boxX, jsonDouble(obj, "firstMid") - pitch / 2, max(boxW, 4.0), pitch * lines.size))
        box.setWordWrap(false) // the rect breaks are the line breaks
        // Zero insets, no autofit and top anchoring keep the first line exactly where the measured
        // layout put it. Non-zero insets would offset the text from the anchor computed above.
        box.setInsets(Insets2D(0.0, 0.0, 0.0, 0.0))
        box.setTextAutofit(TextShape.TextAutofit.NONE)
        box.setVerticalAlignment(VerticalAlignment.TOP)
        // clearText removes any starting paragraph, so the single paragraph added below holds
        // every line.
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
        // Any space before or after the paragraph would push the lines off the measured pitch.
        paragraph.setSpaceBefore(0.0)
        paragraph.setSpaceAfter(0.0)

        // All lines share one paragraph separated by line breaks, so the paragraph's alignment and
        // fixed line height apply to each of them.
        lines.forEachIndexed { lineIndex, line ->
            if (lineIndex > 0) paragraph.addLineBreak()
            line.jsonArray.forEachIndexed { segIndex, seg ->
                val o = seg.jsonObject
                var text = o["text"]?.jsonPrimitive?.contentOrNull ?: ""
                // Only the first segment of a line loses its leading whitespace, which would
                // otherwise indent the line in a left-aligned box. Segments that end up empty add
                // no run.
                if (segIndex == 0) text = text.trimStart()
                if (text.isEmpty()) return@forEachIndexed
                val run = paragraph.addNewTextRun()
                run.setText(text)
                // A missing or non-numeric size defaults to 12 points.
                val size = o["size"]?.jsonPrimitive?.doubleOrNull ?: 12.0
                run.setFontSize(size)
                // color is read as [r, g, b] or [r, g, b, a], where a runs from 0 to 1; a missing
                // colour means opaque black. Channels are truncated and clamped, so [300.7, -4,
                // 18.9, 0.5] becomes red 255, green 0 and blue 18, with alpha 127.
                val c = o["color"]?.jsonArray?.map { it.jsonPrimitive.double } ?: listOf(0.0, 0.0, 0.0, 1.0)
                val red = c[0].toInt().coerceIn(0, 255)
                val green = c[1].toInt().coerceIn(0, 255)
                val blue = c[2].toInt().coerceIn(0, 255)
                val alpha = if (c.size > 3) c[3] else 1.0
                run.setFontColor(Color(red, green, blue, (alpha * 255).toInt().coerceIn(0, 255)))
                // Weight 600 and above counts as bold. A weight that is not an integer, such as
                // 550.5, reads as null and falls back to 400.
                val weight = o["weight"]?.jsonPrimitive?.intOrNull ?: 400
                run.setBold(weight >= 600)
                val italic = o["italic"]?.jsonPrimitive?.booleanOrNull == true
                run.setItalic(italic)
                val underline = o["underline"]?.jsonPrimitive?.booleanOrNull == true
                // Underline is only switched on here and never switched off, so runs without the
                // flag keep their default.
                if (underline) run.setUnderlined(true)
                val ls = o["ls"]?.jsonPrimitive?.doubleOrNull
                // ls is passed through as character spacing; zero or a missing value leaves the
                // run's default spacing.
                if (ls != null && ls != 0.0) run.setCharacterSpacing(ls)

                // Latin and East Asian font families.
                val families = o["family"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
                // pickFontFamilies reduces the CSS family stack to one Latin face and one East
                // Asian face. The Latin face goes into the run's LATIN font group, and the East
                // Asian face is written through setEastAsianFont.
                val (latin, ea) = pickFontFamilies(families)
                run.setFontFamily(latin, FontGroup.LATIN)
                setEastAsianFont(run, ea)

                // Bold Batang: a thin outline in the glyph colour thickens the strokes.
                if (run.isBold && ea == "Batang") {
                    try {
                        // getRPr(true) creates the run properties if they are absent. The outline
                        // width is 3% of the font size, converted at 12700 EMU per point: 20-point
                        // text gives 0.6 points, which is 7620 EMU.
                        val ln: CTLineProperties = run.getRPr(true).addNewLn()
                        ln.setW((((run.fontSize ?: 12.0) * 0.03) * 12700).toInt()) // ~3% of the em, EMU
                        // The outline uses the same clamped RGB as the glyphs; the alpha is not
                        // carried into it.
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
        // named is the first entry that is neither blank nor one of the listed generic keywords.
        // It becomes the Latin face unchanged, even when it names a Korean family.
        val named = families.firstOrNull { it !in setOf("serif", "sans-serif", "monospace", "system-ui", "-apple-system", "BlinkMacSystemFont", "ui-sans-serif", "ui-serif", "ui-monospace", "cursive", "fantasy") && it.isNotBlank() }
        // Serif is detected from a generic serif keyword or from a name containing Serif or
        // Myeongjo, but any sans-serif entry in the list cancels it.
        val isSerifGeneric = families.any { it == "serif" || it == "ui-serif" || it.contains("Serif", true) || it.contains("Myeongjo", true) } &&
            families.none { it == "sans-serif" }
        val isMono = families.any { it == "monospace" || it == "ui-monospace" }
        // With no named family, monospace takes precedence over serif, and every other case gets
        // the default sans face. For example, ["serif"] gives the serif Latin fallback here and
        // the serif Korean fallback below.
        val latin = named ?: when {
            isMono -> "Consolas"
            isSerifGeneric -> "Georgia"
            else -> "Segoe UI"
        }
        // The East Asian face is the first family that contains any listed Korean family name,
        // ignoring case. Partial matches count, so a longer family name that includes one of them
        // also matches.
        val koreanHit = families.firstOrNull { f -> listOf("Noto Sans KR", "Noto Serif KR", "Malgun Gothic", "맑은 고딕", "Nanum", "Pretendard", "Batang", "바탕").any { f.contains(it, true) } }
        // Without a Korean match, the serif flag chooses between the two Korean fallbacks. The
        // serif fallback is also the face that triggers the bold outline in addTextLines.
        val ea = koreanHit ?: if (isSerifGeneric) "Batang" else "Malgun Gothic"
        return latin to ea
    }

    /**
     * Rebuilds the deck from the HTML structure using native shapes instead of images. The theme
     * comes from CSS variables in the page first, then from the named palette, then from paper, so
     * an unknown paletteName quietly becomes paper.
     */
    fun convertHtml2(html: String, paletteName: String = "paper"): ByteArray {
        val soup = Jsoup.parse(html)
        val theme = extractCustomPalette(soup) ?: palettes[paletteName] ?: palettes["paper"]!!
        val ppt = XMLSlideShow()
        ppt.setPageSize(Dimension(960, 540)) // 16:9 slide size
        // Only section elements with class slide are rendered. Each one receives its 1-based
        // number and the total count for the page counter.
        val sections = soup.select("section.slide")

        // A document without such sections still yields a one-slide deck with a centred notice,
        // not an empty file.
        if (sections.isEmpty()) {
            val slide = ppt.createSlide()
            applyBackdrop(slide, theme)
            addTextBox(slide, "No slides found", 54.0, 200.0, CONTENT_WIDTH, 100.0, 44.0, theme.text, true, align = TextParagraph.TextAlign.CENTER)
        } else {
            sections.forEachIndexed { i, sec -> renderSlide(ppt, sec, theme, i + 1, sections.size) }
        }

        val bos = ByteArrayOutputStream()
        ppt.write(bos)
        ppt.close()
        return bos.toByteArray()
    }

    // === ELEMENT CONVERTERS ===

    private fun renderSlide(show: XMLSlideShow, el: Element, theme: SlideTheme, slideNumber: Int = 0, totalSlides: Int = 0) {
        val slide = show.createSlide()

        // Background image from data-bg, otherwise from an inline url(...) style
        val bgImage = el.attr("data-bg").takeIf { it.isNotBlank() }
            ?: Regex("url\\(([^)]+)\\)").find(el.attr("style"))?.groupValues?.get(1)
        // With an image, the solid theme background lies under the picture and its dark overlay;
        // the themed backdrop shapes are not drawn.
        if (bgImage != null) {
            setSolidBackground(slide, theme.background)
            addBackgroundImage(show, slide, bgImage)
        } else {
            // Without an image, the theme's backdrop style paints the slide before the layout adds
            // anything, so its shapes stay beneath the content.
            applyBackdrop(slide, theme)
        }

        when {
            "so-title-slide" in el.classNames() -> renderCoverSlide(slide, el, theme)
            "so-section-divider" in el.classNames() -> renderSectionDivider(slide, el, theme)
            "so-content-slide" in el.classNames() -> renderContentSlide(slide, el, theme)
            "so-two-column-slide" in el.classNames() -> renderTwoColumn(slide, el, theme)
            "so-data-slide" in el.classNames() -> renderBody(slide, el, theme)
            "so-image-slide" in el.classNames() -> renderMediaSlide(slide, el, theme, mediaLeft = el.attr("data-variant") != "media-right")
            "so-quote-slide" in el.classNames() -> renderQuoteSlide(slide, el, theme)
            "so-comparison-slide" in el.classNames() -> renderComparisonSlide(slide, el, theme)
            "so-process-slide" in el.classNames() -> renderProcessSlide(slide, el, theme)
            "so-card-grid-slide" in el.classNames() -> renderGridSlide(slide, el, theme)
            "so-timeline-slide" in el.classNames() -> renderTimeline(slide, el, theme)
            "so-closing-slide" in el.classNames() -> renderClosing(slide, el, theme)
            "so-gallery-slide" in el.classNames() -> renderGallery(slide, el, theme)
            "so-fullbleed-slide" in el.classNames() -> renderHero(slide, el, theme)
            "so-swot-slide" in el.classNames() -> renderSwot(slide, el, theme)
            "so-dashboard-slide" in el.classNames() -> renderDashboard(slide, el, theme)
            "so-split-slide" in el.classNames() -> splitSlide(slide, el, theme)
            else -> renderContentSlide(slide, el, theme)
        }

        // Speaker notes
        val notes = el.attr("data-notes").takeIf { it.isNotBlank() }
        // Speaker notes are read from data-notes. clearText runs before setText so that only the
        // attribute's text remains in the placeholder.
        if (notes != null) {
            try {
                val notesBody = show.getNotesSlide(slide).placeholders.firstOrNull { it.textBody != null }
                if (notesBody != null) {
                    notesBody.clearText()
                    notesBody.setText(notes)
                }
            } catch (e: Exception) {
                // Notes are optional; the slide stays usable without them
            }
        }

        // Page number
        if (slideNumber > 0) {
            // The page counter is added last, so it stacks above the layout; the secondary text
            // colour at alpha 100 keeps it faint. A slideNumber of 0 suppresses it.
            addTextBox(slide, "$slideNumber / $totalSlides", 880.0, 512.0, 60.0, 18.0, 9.0,
                withAlpha(theme.textSecondary, 100), align = TextParagraph.TextAlign.RIGHT)
        }
    }

    /**
     * Title sections use the branded layout when data-variant is branded or any .sa-tag element
     * exists; otherwise they use the plain centred title.
     */
    private fun renderCoverSlide(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        val variant = el.attr("data-variant")
        val hasTag = el.selectFirst(".sa-tag") != null

        if (variant == "branded" || hasTag) {
            renderBrandedCover(slide, el, theme)
        } else {
            renderTitleLayout(slide, el, theme)
        }
    }

    /**
     * Centred title with an optional subtitle. White text is used whenever hasBackgroundImage
     * reports an image.
     */
    private fun renderTitleLayout(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        val hasBg = hasBackgroundImage(el)
        val textColor = if (hasBg) Color.WHITE else theme.text
        val h1 = el.selectFirst("h1")
        // The title falls back to the whole .slide-content text and then to an empty string. The
        // subtitle falls back to the first p unless its text equals the title.
        val title = h1?.text() ?: el.selectFirst(".slide-content")?.text() ?: ""
        val subtitle = el.selectFirst(".subtitle")?.text() ?: el.selectFirst("p")?.text()?.takeIf { it != title }
        val isDisplay = el.selectFirst(".display-font") != null || el.selectFirst("h1.display-font") != null
        val hasSubtitle = !subtitle.isNullOrBlank()

        // Bottom accent bar
        addGradientRect(slide, 0.0, SLIDE_HEIGHT - 6, SLIDE_WIDTH, 6.0, theme.accent, theme.accentAlt)

        // Center content vertically
        val titleH = 80.0
        val subH = if (hasSubtitle) 70.0 else 0.0
        val totalH = titleH + (if (hasSubtitle) 20.0 + subH else 0.0)
        // The block is centred vertically. With a subtitle, totalH = 80 + 20 + 70 = 170, so startY
        // = (540 - 170) / 2 = 185; without one, startY = (540 - 80) / 2 = 230.
        val startY = (SLIDE_HEIGHT - totalH) / 2

        val titleBox = addTextBox(slide, title, margin, startY, CONTENT_WIDTH, titleH, 44.0, textColor,
            bold = true, align = TextParagraph.TextAlign.CENTER, lineSpacing = 120.0)
        // The display flag replaces the first run's font family with the serif face after
        // addTextBox has set the sans one.
        if (isDisplay) {
            titleBox.textParagraphs.firstOrNull()?.textRuns?.firstOrNull()?.fontFamily = "Palatino Linotype"
        }

        if (hasSubtitle) {
            // The subtitle box is inset 60 points on each side and starts 12 points below the
            // title box. hasSubtitle guarantees that subtitle is not null here.
            addTextBox(slide, subtitle!!, margin + 60, startY + titleH + 12, CONTENT_WIDTH - 120, subH, 20.0,
                if (hasBg) Color(255, 255, 255, 200) else theme.textSecondary,
                align = TextParagraph.TextAlign.CENTER, lineSpacing = 150.0)
        }
    }

    /**
     * Fixed layout around y = 190: the tag pill runs from 180 to 210, the title box from 220 to
     * 360, and the subtitle box starts at 360.
     */
    private fun renderBrandedCover(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        val hasBg = hasBackgroundImage(el)
        val textColor = if (hasBg) Color.WHITE else theme.text
        val tag = el.selectFirst(".sa-tag")?.text() ?: ""
        val title = el.selectFirst("h1")?.text() ?: el.selectFirst(".slide-content")?.text() ?: ""
        val subtitle = el.selectFirst(".subtitle")?.text() ?: el.selectFirst("p")?.text()?.takeIf { it != title }
        val isDisplay = el.selectFirst(".display-font") != null

        // Bottom accent bar
        addGradientRect(slide, 0.0, SLIDE_HEIGHT - 6, SLIDE_WIDTH, 6.0, theme.accent, theme.accentAlt)

        val y = 190.0

        // Tag badge
        if (tag.isNotBlank()) {
            // The pill grows 9 points per character plus 32, clamped to 80..300. A 10-character
            // tag gives 122 points, centred at x = (960 - 122) / 2 = 419.
            val tagW = (tag.length * 9.0 + 32).coerceIn(80.0, 300.0)
            val tagX = (SLIDE_WIDTH - tagW) / 2
            // The filled rounded rectangle is drawn first, so the white uppercase label at the
            // same bounds sits on top of it.
            addRoundRect(slide, tagX, y - 10, tagW, 30.0, theme.accent, theme.accent)
            val tagBox = addTextBox(slide, tag.uppercase(), tagX, y - 10, tagW, 30.0, 11.0, Color.WHITE,
                bold = true, align = TextParagraph.TextAlign.CENTER)
            // Middle anchoring centres the 11-point label vertically within the 30-point pill.
            tagBox.verticalAlignment = VerticalAlignment.MIDDLE
        }

        // Title
        val titleH = 140.0
        val titleBox = addTextBox(slide, title, margin, y + 30, CONTENT_WIDTH, titleH, 48.0, textColor,
            bold = true, align = TextParagraph.TextAlign.CENTER, lineSpacing = 120.0)
        if (isDisplay) {
            titleBox.textParagraphs.firstOrNull()?.textRuns?.firstOrNull()?.fontFamily = "Palatino Linotype"
        }

        // Subtitle
        if (subtitle != null && subtitle.isNotBlank()) {
            addTextBox(slide, subtitle, margin + 60, y + 170, CONTENT_WIDTH - 120, 70.0, 22.0,
                if (hasBg) Color(255, 255, 255, 200) else theme.textSecondary,
                align = TextParagraph.TextAlign.CENTER, lineSpacing = 140.0)
        }
    }

    /**
     * The numbered variant is routed to renderNumberedSection, which draws the same layout as the
     * plain one.
     */
    private fun renderSectionDivider(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        val variant = el.attr("data-variant")
        if (variant == "numbered") {
            renderNumberedSection(slide, el, theme)
        } else {
            renderSectionLayout(slide, el, theme)
        }
    }

    /**
     * Section divider. Setting the surface background replaces the fill that applyBackdrop chose
     * but leaves any backdrop shapes it already added. Above it go an 8-point gradient strip at
     * the left edge and then an optional large number, the title and an optional subtitle, stacked
     * and centred.
     */
    private fun renderSectionLayout(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        // Surface background
        setSolidBackground(slide, theme.surface)

        // Gradient accent bar on left
        addGradientRect(slide, 0.0, 0.0, 8.0, SLIDE_HEIGHT, theme.accent, theme.accentAlt, 270.0)

        val sectionNum = el.selectFirst(".section-number")?.text() ?: ""
        // Without an h2, the title falls back to the first 80 characters of all the section's
        // text.
        val title = el.selectFirst("h2")?.text() ?: el.text().take(80)
        val subtitle = el.selectFirst(".subtitle")?.text() ?: el.selectFirst("p.subtitle")?.text()
        val isDisplay = el.selectFirst(".display-font") != null

        // The starting y centres the heights of the parts that are present: number 110, title 60,
        // subtitle 70. All three give (540 - 240) / 2 = 150, and a title alone gives (540 - 60) /
        // 2 = 240.
        var y = (SLIDE_HEIGHT - (if (sectionNum.isNotBlank()) 110.0 else 0.0) -
                60.0 - (if (!subtitle.isNullOrBlank()) 70.0 else 0.0)) / 2

        if (sectionNum.isNotBlank()) {
            // The number is drawn at 96 points in the accent colour with alpha 70 of 255, so it
            // reads as a faint backdrop to the title below.
            addTextBox(slide, sectionNum, margin, y, CONTENT_WIDTH, 110.0, 96.0,
                withThemeAlpha(theme, 70), bold = true, align = TextParagraph.TextAlign.CENTER)
            y += 110
        }

        // The title is inset 20 points on each side and drawn in the accent colour. The display
        // flag then sets its first run to the serif or sans face.
        val titleBox = addTextBox(slide, title, margin + 20, y, CONTENT_WIDTH - 40, 60.0, 40.0,
            theme.accent, bold = true, align = TextParagraph.TextAlign.CENTER)
        val titleFont = if (isDisplay) "Palatino Linotype" else "Malgun Gothic"
        titleBox.textParagraphs.firstOrNull()?.textRuns?.firstOrNull()?.fontFamily = titleFont
        y += 60

        if (subtitle != null && subtitle.isNotBlank()) {
            // The subtitle starts 8 points below the 60-point title area.
            addTextBox(slide, subtitle, margin + 60, y + 8, CONTENT_WIDTH - 120, 70.0, 18.0,
                theme.textSecondary, align = TextParagraph.TextAlign.CENTER, lineSpacing = 150.0)
        }
    }

    private fun renderNumberedSection(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        // Numbered variant renders the same as the plain section layout
        renderSectionLayout(slide, el, theme)
    }

    /**
     * The checks run in order: a highlight box wins over an icon list, and an icon list wins over
     * a step list, whether chosen by data-variant or by the marker class present. Anything else
     * becomes a bullet slide.
     */
    private fun renderContentSlide(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        val variant = el.attr("data-variant")
        val hasHighlight = el.selectFirst(".sa-highlight-box") != null
        val hasIcons = el.selectFirst(".sa-icon-list") != null
        val hasSteps = el.selectFirst(".sa-step-list") != null

        when {
            variant == "highlight-box" || hasHighlight -> renderHighlight(slide, el, theme)
            variant == "icon-list" || hasIcons -> renderIconList(slide, el, theme)
            variant == "numbered-steps" || hasSteps -> renderStepList(slide, el, theme)
            else -> renderBulletSlide(slide, el, theme)
        }
    }

    /**
     * Bullet layout. It is used directly and also as the fallback when the table, process, grid
     * and timeline renderers find no items.
     */
    private fun renderBulletSlide(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        // The combined selector returns whichever of .sa-headline or h2 comes first in document
        // order.
        val headline = el.selectFirst(".sa-headline, h2")?.text() ?: ""
        val listItems = el.select(".sa-bullet-list li, ul li")

        val headerH = if (headline.isNotBlank()) 50.0 else 0.0
        val headerGap = if (headline.isNotBlank()) 20.0 else 0.0
        // At most eight bullets are laid out, and each is budgeted 46 points when centring.
        val bulletAreaH = listItems.size.coerceAtMost(8) * 46.0
        // With no list, 120 points are reserved for the fallback text. Example: a headline and
        // five items give (540 - 50 - 20 - 230) / 2 = 120.
        var contentY = (SLIDE_HEIGHT - headerH - headerGap - bulletAreaH - (if (listItems.isEmpty()) 120.0 else 0.0)) / 2

        // Floors the top at 58 points. A headline with eight items computes (540 - 50 - 20 - 368)
        // / 2 = 51 and is raised to 58.
        if (contentY < 58.0) contentY = 58.0

        if (headline.isNotBlank()) {
            addTextBox(slide, headline, margin, contentY, CONTENT_WIDTH, headerH, 32.0,
                theme.text, bold = true)
            contentY += headerH + headerGap
        }

        if (listItems.isNotEmpty()) {
            // The bullet box runs from contentY down to 30 points above the slide bottom, however
            // many items it holds.
            val bulletH = SLIDE_HEIGHT - contentY - 30.0
            // A raw text box. Unlike addTextBox it requests no autofit, and fillBulletParagraph
            // reuses its first empty paragraph for item 0.
            val bulletBox = slide.createTextBox()
            bulletBox.anchor = Rectangle2D.Double(margin, contentY, CONTENT_WIDTH, bulletH)
            bulletBox.clearText()
            bulletBox.wordWrap = true

            // Items past the eighth are dropped. The accent colour is passed as the colour for
            // inline code runs.
            listItems.take(8).forEachIndexed { i, item ->
                fillBulletParagraph(bulletBox, item, i, 18.0, theme.textSecondary, theme.accent)
            }
        } else {
            // Fallback: raw text
            val text = el.selectFirst(".slide-content")?.children()
                ?.filter { it.tagName() != "h2" && !it.hasClass("sa-headline") }
                ?.joinToString("\n\n") { it.text() }
                ?: el.text()
            // The fallback text joins the .slide-content children other than the headline, with
            // blank lines between them. Without .slide-content, the whole section text is used,
            // headline included.
            if (text.isNotBlank()) {
                addTextBox(slide, text, margin, contentY, CONTENT_WIDTH, SLIDE_HEIGHT - contentY - 30,
                    18.0, theme.textSecondary, lineSpacing = 150.0)
            }
        }
    }


    // --- Icon List ---

    private fun renderIconList(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        val headline = el.selectFirst(".sa-headline, h2")?.text() ?: ""
        if (headline.isNotBlank()) {
            // The headline sits at a fixed y of 68, the same band used by the column, media and
            // card layouts.
            addTextBox(slide, headline, PADDING, 68.0, CONTENT_WIDTH, 50.0,
                fontSize = 32.0, color = theme.text, bold = true)
        }

        // Items are .sa-icon-text elements inside the list or its direct li children. Only the
        // first five are drawn, 70 points apart, starting at y 138.
        val items = el.select(".sa-icon-list .sa-icon-text, .sa-icon-list > li")
        val startY = 68.0 + 70.0
        val itemH = 70.0
        val iconR = 18.0
        items.take(5).forEachIndexed { idx, item ->
            val y = startY + idx * itemH
            // A missing icon falls back to "*". The description falls back to the item's own text,
            // which excludes any text inside child elements.
            val icon = item.selectFirst(".sa-icon")?.text() ?: "*"
            val strong = item.selectFirst("strong")?.text() ?: item.selectFirst("h3")?.text() ?: ""
            val desc = item.selectFirst("p")?.text() ?: item.ownText()

            // Icon circle
            addLabeledCircle(slide, PADDING, y + 4, iconR,
                color = withThemeAlpha(theme, 40), label = icon,
                textColor = theme.accent, fontSize = 14.0)

            // Content
            val cx = PADDING + iconR * 2 + 14.0
            // Text starts 14 points right of the 36-point circle: 54 + 36 + 14 = 104.
            if (strong.isNotBlank()) {
                addTextBox(slide, strong, cx, y, CONTENT_WIDTH - iconR * 2 - 24.0, 30.0,
                    fontSize = 22.0, color = theme.text, bold = true)
            }
            if (desc.isNotBlank()) {
                // Descriptions get a 36-point box under the 30-point title, and addTextBox's
                // autofit is what keeps longer text inside it.
                addTextBox(slide, desc, cx, y + 30, CONTENT_WIDTH - iconR * 2 - 24.0, 36.0,
                    fontSize = 18.0, color = theme.textSecondary, lineSpacing = 130.0)
            }
        }
    }

    // --- Step List ---

    private fun renderStepList(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        val headline = el.selectFirst(".sa-headline, h2")?.text() ?: ""
        if (headline.isNotBlank()) {
            addTextBox(slide, headline, PADDING, 68.0, CONTENT_WIDTH, 50.0,
                fontSize = 32.0, color = theme.text, bold = true)
        }

        // Steps are .sa-step elements or direct li children. Numbering defaults to the 1-based
        // position when .step-num is absent.
        val steps = el.select(".sa-step-list .sa-step, .sa-step-list > li")
        val startY = 68.0 + 70.0
        val stepH = 68.0
        val numR = 20.0

        // Vertical line
        if (steps.size > 1) {
            fillRect(slide, PADDING + numR - 1.5, startY + numR, 2.0,
                (steps.size - 1) * stepH, withThemeAlpha(theme, 60))
        }

        // Only the first six steps are drawn. The circles come after the connector, so they cover
        // its ends.
        steps.take(6).forEachIndexed { idx, step ->
            val y = startY + idx * stepH
            val num = step.selectFirst(".step-num")?.text() ?: "${idx + 1}"
            val strong = step.selectFirst("strong")?.text() ?: step.selectFirst("h3")?.text() ?: ""
            val desc = step.selectFirst("p")?.text() ?: step.ownText()

            // Number circle
            addLabeledCircle(slide, PADDING, y, numR,
                color = theme.accent, label = num, textColor = Color.WHITE, fontSize = 13.0)

            // Content
            val cx = PADDING + numR * 2 + 10.0
            if (strong.isNotBlank()) {
                // The title is raised 2 points and the description starts 28 points lower, both 10
                // points right of the circle.
                addTextBox(slide, strong, cx, y - 2, CONTENT_WIDTH - numR * 2 - 20.0, 30.0,
                    fontSize = 22.0, color = theme.text, bold = true)
            }
            if (desc.isNotBlank()) {
                addTextBox(slide, desc, cx, y + 28, CONTENT_WIDTH - numR * 2 - 20.0, 36.0,
                    fontSize = 18.0, color = theme.textSecondary, lineSpacing = 130.0)
            }
        }
    }

    // --- Highlight ---

    private fun renderHighlight(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        val headline = el.selectFirst(".sa-headline, h2")?.text() ?: ""
        // The highlight text prefers .highlight-text, then the box's first p, then the whole text
        // of the box.
        val highlight = el.selectFirst(".sa-highlight-box .highlight-text")?.text()
            ?: el.selectFirst(".sa-highlight-box p")?.text()
            ?: el.selectFirst(".sa-highlight-box")?.text()
            ?: ""
        val bullets = el.select(".sa-bullet-list li, ul li")
        // Bullets are capped at six, both for sizing and for drawing.
        val bulletCount = bullets.size.coerceAtMost(6)

        // Longer highlight text gets a taller box and a smaller font
        val len = highlight.length
        // Example: 90 characters pick the 90-point box with 19-point text, and 150 characters pick
        // 110 points with 17-point text.
        val boxH = if (len > 120) 110.0 else if (len > 60) 90.0 else 76.0
        val highlightFont = if (len > 120) 17.0 else 19.0
        val headlineH = if (headline.isNotBlank()) 50.0 else 0.0
        val headlineGap = if (headline.isNotBlank()) 24.0 else 0.0
        // The gap below the box is counted whenever a highlight exists, even when no bullets
        // follow.
        val boxGap = if (highlight.isNotBlank()) 28.0 else 0.0

        // Center the content block vertically, keeping a minimum top margin
        var y = ((SLIDE_HEIGHT - (headlineH + headlineGap
            + (if (highlight.isNotBlank()) boxH else 0.0) + boxGap + bulletCount * 48.0)) / 2)
            .coerceAtLeast(58.0)

        // Example: a headline, a 76-point box and three bullets total 50 + 24 + 76 + 28 + 144 =
        // 322, so y starts at (540 - 322) / 2 = 109.
        if (headline.isNotBlank()) {
            addTextBox(slide, headline, PADDING, y, CONTENT_WIDTH, headlineH,
                fontSize = 32.0, color = theme.text, bold = true)
            y += headlineH + headlineGap
        }
        if (highlight.isNotBlank()) {
            // The card is tinted with the accent at alpha 15. A 4-point accent bar is inset 8
            // points from its top and bottom, and the text is inset 24 points from the left and 16
            // from the top.
            addRoundRect(slide, PADDING, y, CONTENT_WIDTH, boxH,
                fillColor = withThemeAlpha(theme, 15), borderColor = theme.border, radiusPx = 12.0)
            fillRect(slide, PADDING, y + 8, 4.0, boxH - 16, theme.accent)
            addTextBox(slide, highlight, PADDING + 24.0, y + 16, CONTENT_WIDTH - 48.0, boxH - 32,
                fontSize = highlightFont, color = theme.text, bold = true, lineSpacing = 150.0)
            y += boxH + boxGap
        }
        if (bullets.isNotEmpty()) {
            // The list box fills from below the highlight down to 30 points above the slide
            // bottom.
            val listH = SLIDE_HEIGHT - y - 30.0
            val box: XSLFTextBox = slide.createTextBox()
            box.anchor = Rectangle2D.Double(PADDING, y, CONTENT_WIDTH, listH)
            box.clearText()
            box.wordWrap = true
            bullets.take(6).forEachIndexed { idx, li ->
                fillBulletParagraph(box, li, idx, 18.0, theme.textSecondary, theme.accent)
            }
        }
    }

    // --- Two Column ---

    private fun renderTwoColumn(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        // data-variant chooses cards, a media column on either side, or, by default, two plain
        // text columns.
        val variant = el.attr("data-variant")
        when (variant) {
            "cards" -> renderTwoColumnCards(slide, el, theme)
            "media-left" -> renderMediaSlide(slide, el, theme, mediaLeft = true)
            "media-right" -> renderMediaSlide(slide, el, theme, mediaLeft = false)
            else -> renderColumns(slide, el, theme)
        }
    }

    private fun renderColumns(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        val headline = el.selectFirst(".sa-headline, h2")?.text() ?: ""
        if (headline.isNotBlank()) {
            addTextBox(slide, headline, PADDING, 68.0, CONTENT_WIDTH, 50.0,
                fontSize = 32.0, color = theme.text, bold = true)
        }

        // Only the first two .column elements are read; missing ones become empty text boxes.
        val cols = el.select(".column")
        val gap = 32.0
        // Each column is (852 - 32) / 2 = 410 points wide. The 1-point divider is centred in the
        // gap at x = 54 + 410 + 16 - 0.5 = 479.5.
        val colW = (CONTENT_WIDTH - gap) / 2
        val startY = 68.0 + 70.0
        // Columns run from y 138 down to 40 points above the bottom, 362 points tall.
        val colH = SLIDE_HEIGHT - startY - 40

        // Vertical divider
        fillRect(slide, PADDING + colW + gap / 2 - 0.5, startY, 1.0, colH, theme.border)

        // Column text is flattened with Element.text, so paragraphs and list items inside a column
        // run together on one line.
        val left = cols.getOrNull(0)?.text() ?: ""
        val right = cols.getOrNull(1)?.text() ?: ""

        addTextBox(slide, left, PADDING, startY, colW, colH,
            fontSize = 20.0, color = theme.textSecondary, lineSpacing = 140.0)
        addTextBox(slide, right, PADDING + colW + gap, startY, colW, colH,
            fontSize = 20.0, color = theme.textSecondary, lineSpacing = 140.0)
    }

    /**
     * The media box takes 40% of the content width and holds only an icon and a label read from
     * .sa-media-placeholder; no image is embedded.
     */
    private fun renderMediaSlide(slide: XSLFSlide, el: Element, theme: SlideTheme, mediaLeft: Boolean) {
        val headline = el.selectFirst(".sa-headline, h2")?.text() ?: ""
        if (headline.isNotBlank()) {
            addTextBox(slide, headline, PADDING, 68.0, CONTENT_WIDTH, 50.0,
                fontSize = 32.0, color = theme.text, bold = true)
        }

        val gap = 32.0
        // mediaW is 340.8 and textW is 852 - 340.8 - 32 = 479.2. mediaLeft swaps the side on which
        // each of them starts.
        val mediaW = CONTENT_WIDTH * 0.4
        val textW = CONTENT_WIDTH - mediaW - gap
        val startY = 68.0 + 70.0
        val areaH = SLIDE_HEIGHT - startY - 40

        val mediaX = if (mediaLeft) PADDING else PADDING + textW + gap
        val textX = if (mediaLeft) PADDING + mediaW + gap else PADDING

        // Media placeholder
        val placeholder = el.selectFirst(".sa-media-placeholder")
        val icon = placeholder?.selectFirst(".sa-icon")?.text() ?: ""
        // The label prefers the placeholder's first p, then its data-media-label attribute.
        val label = placeholder?.selectFirst("p")?.text() ?: placeholder?.attr("data-media-label") ?: ""

        addRoundRect(slide, mediaX, startY, mediaW, areaH,
            fillColor = theme.surface, borderColor = theme.border)

        if (icon.isNotBlank()) {
            // The icon sits 30 points above the media box's vertical middle, and the label 16
            // points below it.
            addTextBox(slide, icon, mediaX, startY + areaH / 2 - 30, mediaW, 40.0,
                fontSize = 32.0, color = theme.textSecondary, align = TextParagraph.TextAlign.CENTER)
        }
        if (label.isNotBlank()) {
            addTextBox(slide, label, mediaX + 8, startY + areaH / 2 + 16, mediaW - 16, 30.0,
                fontSize = 14.0, color = theme.textSecondary, align = TextParagraph.TextAlign.CENTER)
        }

        // Text column
        val textCol = el.selectFirst(".column-text")
            ?: el.select(".column").getOrNull(if (mediaLeft) 1 else 0)
        // Text comes from .column-text, otherwise from the .column on the side opposite the media
        // (the second column when the media is on the left).
        val text = textCol?.text() ?: ""
        addTextBox(slide, text, textX, startY, textW, areaH,
            fontSize = 20.0, color = theme.textSecondary, lineSpacing = 140.0)
    }

    private fun renderTwoColumnCards(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        val headline = el.selectFirst(".sa-headline, h2")?.text() ?: ""
        if (headline.isNotBlank()) {
            addTextBox(slide, headline, PADDING, 68.0, CONTENT_WIDTH, 50.0,
                fontSize = 32.0, color = theme.text, bold = true)
        }

        val cols = el.select(".column")
        val gap = 24.0
        val colW = (CONTENT_WIDTH - gap) / 2
        val startY = 68.0 + 70.0
        val cardH = SLIDE_HEIGHT - startY - 40
        val cardPad = 20.0
        // One accent style is chosen per slide and shared by both cards.
        val accentStyle = cardStyleFor(el)

        // Card titles alternate between accent and accentAlt by column index, the same alternation
        // that addStyledShape uses for its decoration.
        val accentColors = listOf(theme.accent, theme.accentAlt)

        // Only two columns are drawn, matching the two entries in accentColors.
        cols.take(2).forEachIndexed { idx, col ->
            val x = PADDING + idx * (colW + gap)
            addStyledShape(slide, x, startY, colW, cardH, theme, accentStyle, idx)

            val strong = col.selectFirst("h3")?.text() ?: ""
            val desc = col.children().filter { it.tagName() != "h3" }
                .joinToString("\n") { it.text() }

            if (strong.isNotBlank()) {
                addTextBox(slide, strong, x + cardPad, startY + cardPad, colW - cardPad * 2, 40.0,
                    fontSize = 24.0, color = accentColors[idx], bold = true)
            }
            if (desc.isNotBlank()) {
                // The body starts 48 points below the title's top and fills the rest of the card
                // minus padding, with height cardH - 40 - 48.
                addTextBox(slide, desc, x + cardPad, startY + cardPad + 48, colW - cardPad * 2, cardH - cardPad * 2 - 48,
                    fontSize = 18.0, color = theme.textSecondary, lineSpacing = 140.0)
            }
        }
    }

    // --- Body Text ---

    private fun renderBody(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        // Data slides show one big number when data-variant is big-number or any .sa-big-number
        // exists; otherwise they show a row of stat cards.
        val variant = el.attr("data-variant")
        val isBigNumber = variant == "big-number" || el.selectFirst(".sa-big-number") != null

        if (isBigNumber) {
            renderBigNumberSlide(slide, el, theme)
        } else {
            renderStatsSlide(slide, el, theme)
        }
    }


    // ═════════════════════════════════════════════════
    //  Stats — 수평 카드
    // ═════════════════════════════════════════════════

    private fun renderStatsSlide(slide: XSLFSlide, element: Element, theme: SlideTheme) {
        val headline = element.selectFirst(".sa-headline, h2")?.text() ?: ""
        if (headline.isNotBlank()) {
            addTextBox(slide, headline, 54.0, 68.0, CONTENT_WIDTH, 50.0, 32.0, theme.text, bold = true)
        }

        // Stat blocks are laid out in rows of up to four. count is clamped to at least 1, so the
        // width formula still divides by a non-zero value when no blocks exist.
        val stats = element.select(".sa-stat-block")

        val count = stats.size.coerceIn(1, 4)
        val gap = 20.0
        // Example: three stats give cardW = (852 - 40) / 3 ≈ 270.7 points, placed at x 54, 344.7
        // and 635.3.
        val cardW = (CONTENT_WIDTH - gap * (count - 1)) / count
        val cardH = 200.0
        val startY = 160.0
        val style = cardStyleFor(element)

        stats.take(4).forEachIndexed { i, stat ->
            val cx = 54.0 + i * (cardW + gap)

            // The card background is drawn before its texts, so they render above it.
            addStyledShape(slide, cx, startY, cardW, cardH, theme, style, i)

            val value = stat.selectFirst(".stat-value")?.text() ?: ""
            val label = stat.selectFirst(".stat-label")?.text() ?: ""
            val trend = stat.selectFirst(".stat-trend")?.text() ?: ""
            // Longer values get smaller type: up to 6 characters at 36 points, up to 10 at 28, and
            // longer values at 22.
            val valueSize = if (value.length > 10) 22.0 else if (value.length > 6) 28.0 else 36.0

            addTextBox(slide,
                text = value,
                x = cx + 12, y = startY + 24, width = cardW - 24, height = 80.0,
                fontSize = valueSize, color = theme.accent, bold = true,
                align = TextParagraph.TextAlign.CENTER
            )
            addTextBox(slide,
                text = label,
                x = cx + 12, y = startY + 112, width = cardW - 24, height = 50.0,
                fontSize = 15.0, color = theme.textSecondary,
                align = TextParagraph.TextAlign.CENTER,
                lineSpacing = 120.0
            )

            if (trend.isNotBlank()) {
                // The trend takes the first colour when its text contains an up arrow or a plus
                // sign and the second colour otherwise, so a text such as "-3%" takes the second.
                val tc = if (trend.contains("\u2191") || trend.contains("+")) Color(52, 211, 153) else Color(248, 113, 113)
                addTextBox(slide,
                    text = trend,
                    x = cx + 12, y = startY + 164, width = cardW - 24, height = 26.0,
                    fontSize = 12.0, color = tc, bold = true,
                    align = TextParagraph.TextAlign.CENTER
                )
            }
        }

        // 5+ stats — second row
        if (stats.size > 4) {
            // A second row takes stats five to eight and computes its own width. Blocks past the
            // eighth are ignored, and second-row cards carry no trend line.
            val row2 = stats.drop(4).take(4)
            val c2 = row2.size.coerceIn(1, 4)
            val w2 = (CONTENT_WIDTH - gap * (c2 - 1)) / c2
            // The second row starts one gap below the first: 160 + 200 + 20 = 380.
            val y2 = startY + cardH + gap

            row2.forEachIndexed { i, stat ->
                val cx = 54.0 + i * (w2 + gap)
                // The index restarts at 0, so accent alternation in the second row repeats from
                // the beginning.
                addStyledShape(slide, cx, y2, w2, cardH, theme, style, i)

                val value = stat.selectFirst(".stat-value")?.text() ?: ""
                val label = stat.selectFirst(".stat-label")?.text() ?: ""
                val valueSize = if (value.length > 10) 22.0 else if (value.length > 6) 28.0 else 36.0

                addTextBox(slide,
                    text = value,
                    x = cx + 12, y = y2 + 24, width = w2 - 24, height = 80.0,
                    fontSize = valueSize, color = theme.accent, bold = true,
                    align = TextParagraph.TextAlign.CENTER
                )
                addTextBox(slide,
                    text = label,
                    x = cx + 12, y = y2 + 112, width = w2 - 24, height = 50.0,
                    fontSize = 15.0, color = theme.textSecondary,
                    align = TextParagraph.TextAlign.CENTER,
                    lineSpacing = 120.0
                )
            }
        }
    }

    // ═════════════════════════════════════════════════
    //  Big Number
    // ═════════════════════════════════════════════════

    private fun renderBigNumberSlide(slide: XSLFSlide, element: Element, theme: SlideTheme) {
        val headline = element.selectFirst(".sa-headline, h2")?.text() ?: ""
        val bn = element.selectFirst(".sa-big-number")
        // Value, label and trend are looked up inside .sa-big-number first and fall back to the
        // first matching element anywhere in the section.
        val value = bn?.selectFirst(".stat-value")?.text() ?: element.selectFirst(".stat-value")?.text() ?: ""
        val label = bn?.selectFirst(".stat-label")?.text() ?: element.selectFirst(".stat-label")?.text() ?: ""
        val trend = bn?.selectFirst(".stat-trend")?.text() ?: element.selectFirst(".stat-trend")?.text() ?: ""
        // The caption falls back to a direct p child of .slide-content.
        val caption = element.selectFirst(".sa-caption")?.text() ?: element.selectFirst(".slide-content > p")?.text() ?: ""

        val hasHeadline = headline.isNotBlank()
        val hasTrend = trend.isNotBlank()
        val hasCaption = caption.isNotBlank()

        // 콘텐츠 총 높이로 수직 중앙 정렬
        val gap = 20.0
        val hNum = 120.0
        val hLabel = 36.0
        val hTrend = if (hasTrend) 30.0 else 0.0
        val hCap = if (hasCaption) 50.0 else 0.0
        val hHead = if (hasHeadline) 50.0 else 0.0
        val gapHead = if (hasHeadline) gap else 0.0
        val totalH = hHead + gapHead + hNum + hLabel + hTrend + hCap
        // Example: a headline, a trend and a caption give totalH = 50 + 20 + 120 + 36 + 30 + 50 =
        // 306, so contentTop = (540 - 306) / 2 = 117.
        val contentTop = ((SLIDE_HEIGHT - totalH) / 2).coerceAtLeast(58.0)

        var y = contentTop
        if (hasHeadline) {
            addTextBox(slide, headline, 54.0, y, CONTENT_WIDTH, hHead, 32.0, theme.text, bold = true)
            y += hHead + gapHead
        }
        addTextBox(slide,
            text = value,
            x = 54.0, y = y, width = CONTENT_WIDTH, height = hNum,
            fontSize = if (value.length > 8) 56.0 else 72.0,
            color = theme.accent, bold = true, align = TextParagraph.TextAlign.CENTER
        )
        // The label starts 10 points inside the bottom of the number box, which pulls it close to
        // the large digits.
        y += hNum - 10
        if (label.isNotBlank()) {
            addTextBox(slide,
                text = label,
                x = 154.0, y = y, width = 652.0, height = hLabel,
                fontSize = 18.0, color = theme.textSecondary,
                align = TextParagraph.TextAlign.CENTER
            )
            y += hLabel
        }

        if (hasTrend) {
            // Same trend colour rule as the stat cards: an up arrow or plus sign picks the first
            // colour.
            val tc = if (trend.contains("\u2191") || trend.contains("+")) Color(52, 211, 153) else Color(248, 113, 113)
            addTextBox(slide,
                text = trend,
                x = 204.0, y = y, width = 552.0, height = hTrend,
                fontSize = 16.0, color = tc, bold = true,
                align = TextParagraph.TextAlign.CENTER
            )
            y += hTrend
        }
        if (hasCaption) {
            addTextBox(slide,
                text = caption,
                x = 134.0, y = y + 10, width = 692.0, height = 50.0,
                fontSize = 14.0, color = theme.textSecondary,
                align = TextParagraph.TextAlign.CENTER, lineSpacing = 140.0
            )
        }
    }

    // ═════════════════════════════════════════════════
    //  Heading / Section Divider
    // ═════════════════════════════════════════════════

    private fun renderHeadingSlide(slide: XSLFSlide, element: Element, theme: SlideTheme) {
        val onDark = hasBackgroundImage(element)
        val textColor = if (onDark) Color.WHITE else theme.text

        val heading = element.selectFirst("h2")?.text() ?: ""
        val caption = element.selectFirst(".sa-caption")?.text()

        if (heading.isNotBlank()) {
            addTextBox(slide,
                text = heading,
                x = 54.0, y = 350.0, width = CONTENT_WIDTH, height = 80.0,
                fontSize = 36.0, color = textColor, bold = true,
                align = TextParagraph.TextAlign.CENTER
            )
        }
        if (!caption.isNullOrBlank()) {
            addTextBox(slide,
                text = caption,
                x = 134.0, y = 440.0, width = 692.0, height = 50.0,
                fontSize = 18.0, color = if (onDark) Color(255,255,255,200) else theme.textSecondary,
                align = TextParagraph.TextAlign.CENTER
            )
        }
    }

    // ═════════════════════════════════════════════════
    //  Quote
    // ═════════════════════════════════════════════════

    private fun renderQuoteSlide(slide: XSLFSlide, element: Element, theme: SlideTheme) {
        // The testimonial variant splits the source into a name and a role. Any other variant
        // shows the source as one line.
        val variant = element.attr("data-variant")
        if (variant == "testimonial") {
            renderTestimonialSlide(slide, element, theme)
        } else {
            renderPlainQuoteSlide(slide, element, theme)
        }
    }

    /**
     * The decorative quote glyphs are 120-point accent text boxes. The closing glyph is created
     * after the quote box, so it stacks above the quote where the two overlap.
     */
    private fun renderPlainQuoteSlide(slide: XSLFSlide, element: Element, theme: SlideTheme) {
        // The surface colour replaces the background fill chosen by the backdrop.
        setSolidBackground(slide, theme.surface)

        // 좌측 큰 따옴표
        addTextBox(slide, "\u201C",
            x = 94.0, y = 70.0, width = 100.0, height = 120.0,
            fontSize = 120.0, color = theme.accent, bold = true
        )

        // Quote text
        val quote = element.selectFirst("blockquote")?.text() ?: element.text()
        // The quote falls back to all of the section's text when there is no blockquote.
        val source = element.selectFirst(".quote-source")?.text()

        addTextBox(slide,
            text = quote,
            x = 114.0, y = 150.0, width = 732.0, height = 200.0,
            fontSize = 28.0, color = theme.text, italic = true,
            align = TextParagraph.TextAlign.CENTER,
            lineSpacing = 150.0
        )

        // Decorative closing quote
        addTextBox(slide, "\u201D",
            x = 812.0, y = 300.0, width = 100.0, height = 120.0,
            fontSize = 120.0, color = theme.accent, bold = true
        )

        // The 80-point rule is centred at x 440 (440 + 40 = 480, half of 960) above the source
        // line.
        if (!source.isNullOrBlank()) {
            fillRect(slide, 440.0, 400.0, 80.0, 2.0, theme.accent)
            addTextBox(slide,
                text = source,
                x = 154.0, y = 420.0, width = 652.0, height = 50.0,
                fontSize = 20.0, color = theme.accent,
                align = TextParagraph.TextAlign.CENTER, lineSpacing = 130.0
            )
        }
    }

    /**
     * Same frame as the plain quote, but the quote box is 10 points shorter and the closing glyph
     * is raised to y 285 to make room for the name and role.
     */
    private fun renderTestimonialSlide(slide: XSLFSlide, element: Element, theme: SlideTheme) {
        setSolidBackground(slide, theme.surface)

        addTextBox(slide, "\u201C",
            x = 94.0, y = 70.0, width = 100.0, height = 120.0,
            fontSize = 120.0, color = theme.accent, bold = true
        )

        val quote = element.selectFirst("blockquote")?.text() ?: element.text()
        addTextBox(slide,
            text = quote,
            x = 114.0, y = 150.0, width = 732.0, height = 190.0,
            fontSize = 28.0, color = theme.text, italic = true,
            align = TextParagraph.TextAlign.CENTER, lineSpacing = 150.0
        )

        addTextBox(slide, "\u201D",
            x = 812.0, y = 285.0, width = 100.0, height = 120.0,
            fontSize = 120.0, color = theme.accent, bold = true
        )

        // The divider is drawn whether or not a name follows it.
        fillRect(slide, 440.0, 380.0, 80.0, 2.0, theme.accent)

        // Quote source — <strong>name</strong><span>role</span>
        val name = element.selectFirst(".quote-source strong")?.text() ?: ""
        // The role prefers a span inside .quote-source. Otherwise it is the source text with the
        // name removed from its start, so a source reading "Name · Role" with strong "Name" gives
        // "· Role".
        val role = element.selectFirst(".quote-source span")?.text()
            ?: element.selectFirst(".quote-source")?.let { src ->
                src.text().removePrefix(name).trim()
            } ?: ""

        if (name.isNotBlank()) {
            addTextBox(slide,
                text = name,
                x = 154.0, y = 400.0, width = 652.0, height = 36.0,
                fontSize = 22.0, color = theme.accent, bold = true,
                align = TextParagraph.TextAlign.CENTER
            )
        }
        if (role.isNotBlank()) {
            addTextBox(slide,
                text = role,
                x = 154.0, y = 440.0, width = 652.0, height = 30.0,
                fontSize = 16.0, color = theme.textSecondary,
                align = TextParagraph.TextAlign.CENTER
            )
        }
    }

    // ═════════════════════════════════════════════════
    //  Comparison (analytical/table) vs Cards (triple)
    // ═════════════════════════════════════════════════

    private fun renderComparisonSlide(slide: XSLFSlide, element: Element, theme: SlideTheme) {
        // The triple variant is checked first; a table, chosen by variant or by any table element,
        // comes next. After that, three or more .comparison-card elements give the triple layout,
        // and fewer give the two-card layout.
        val variant = element.attr("data-variant")
        val hasTable = element.selectFirst(".sa-comparison-table, .comparison-table, table") != null
        val cards = element.select(".comparison-card")

        when {
            variant == "triple" -> renderComparisonTriple(slide, element, theme)
            variant == "table" || hasTable -> renderTableSlide(slide, element, theme)
            cards.isNotEmpty() && element.select(".comparison-card").size >= 3 -> renderComparisonTriple(slide, element, theme)
            cards.isNotEmpty() -> comparisonSlideDefault(slide, element, theme)
            hasTable -> renderTableSlide(slide, element, theme)
            else -> comparisonSlideDefault(slide, element, theme)
        }
    }

    /** 기본 비교 (comparison-card 2컬럼) */
    private fun comparisonSlideDefault(slide: XSLFSlide, element: Element, theme: SlideTheme) {
        val headline = element.selectFirst(".sa-headline, h2")?.text() ?: ""
        if (headline.isNotBlank()) {
            addTextBox(slide, headline, 54.0, 68.0, CONTENT_WIDTH, 50.0, 32.0, theme.text, bold = true)
        }

        val cards = element.select(".comparison-card")
        // Two fixed 412-point cards with a 28-point gap end at 54 + 412 + 28 + 412 = 906, which is
        // 54 points from the right edge.
        val cardW = 412.0
        // Cards span y 138 to 500, 362 points tall.
        val cardH = SLIDE_HEIGHT - 138.0 - 40
        val cardY = 138.0
        val style = cardStyleFor(element)

        // VS divider between cards
        val vsX = 54.0 + cardW + 28.0 / 2 - 14.0
        // The VS badge is a 28-point circle whose left edge is 54 + 412 + 14 - 14 = 466, so it
        // sits in the gap centred on x 480 and on the card's vertical middle at 319.
        addLabeledCircle(slide, vsX, cardY + cardH / 2 - 14, 14.0, theme.accent, "VS", Color.WHITE, 10.0)

        // Each card is drawn only if it exists. The first title uses accent and the second
        // accentAlt, and each body joins every child except the h3, one per line.
        cards.getOrNull(0)?.let { card ->
            addStyledShape(slide, 54.0, cardY, cardW, cardH, theme, style, 0)
            val title = card.selectFirst("h3")?.text() ?: ""
            addTextBox(slide, title, 74.0, cardY + 20, cardW - 40, 40.0, 24.0, theme.accent, bold = true)
            val body = card.children().filter { it.tagName() != "h3" }.joinToString("\n") { it.text() }
            addTextBox(slide, body, 74.0, cardY + 72, cardW - 40, cardH - 92, 18.0, theme.textSecondary, lineSpacing = 140.0)
        }

        cards.getOrNull(1)?.let { card ->
            val cx = 54.0 + cardW + 28
            addStyledShape(slide, cx, cardY, cardW, cardH, theme, style, 1)
            val title = card.selectFirst("h3")?.text() ?: ""
            addTextBox(slide, title, cx + 20, cardY + 20, cardW - 40, 40.0, 24.0, theme.accentAlt, bold = true)
            val body = card.children().filter { it.tagName() != "h3" }.joinToString("\n") { it.text() }
            addTextBox(slide, body, cx + 20, cardY + 72, cardW - 40, cardH - 92, 18.0, theme.textSecondary, lineSpacing = 140.0)
        }
    }


    /**
     * Names come back in the order the palettes were declared, since mapOf keeps insertion order.
     */
    fun getSlideThemeNames(): List<String> = palettes.keys.toList()

    /**
     * Returns null for unknown names; there is no paper fallback here, unlike in convertHtml2.
     */
    fun getSlideTheme(name: String): SlideTheme? = palettes[name]


    /**
     * Reads data-theme from the first .sa-slide element. A missing element yields null, and a name
     * that matches no palette also yields null.
     */
    fun resolveSlideThemeFromHtml(html: String): SlideTheme? {
        val doc = Jsoup.parse(html)
        val theme = doc.selectFirst(".sa-slide")?.attr("data-theme")
        return if (theme != null) palettes[theme] else null
    }

    private fun renderComparisonTriple(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        // Headline
        val headline = el.selectFirst(".sa-headline, h2")?.text() ?: ""
        if (headline.isNotBlank()) {
            // This layout uses padding (48), so the headline and cards span 864 points instead of
            // CONTENT_WIDTH.
            addTextBox(slide, headline, padding, 68.0, SLIDE_WIDTH - padding * 2, 50.0, 32.0, theme.text, true, false)
        }

        // 3 comparison cards side by side
        val cards = el.select(".comparison-card")
        val gap = 16.0
        val totalWidth = SLIDE_WIDTH - padding * 2
        // cardWidth = (864 - 32) / 3 ≈ 277.3, so the cards start at 48, 341.3 and 634.7.
        val cardWidth = (totalWidth - gap * 2) / 3
        val cardTop = 138.0
        val cardHeight = SLIDE_HEIGHT - cardTop - 40

        val style = cardStyleFor(el)

        // Cards beyond the third are dropped. The title colour alternates by index parity,
        // matching the accent choice in addStyledShape.
        cards.take(3).forEachIndexed { i, card ->
            val x = padding + i * (cardWidth + gap)

            // Card background — styled decoration
            addStyledShape(slide, x, cardTop, cardWidth, cardHeight, theme, style, i)

            // Card title
            val title = card.selectFirst("h3")?.text() ?: ""
            val titleColor = if (i % 2 == 0) theme.accent else theme.accentAlt
            addTextBox(slide, title, x + 16, cardTop + 18, cardWidth - 32, 40.0, 22.0, titleColor, true, false)

            // Card items
            val items = card.children().filter { it.tagName() != "h3" }
            val itemText = items.joinToString("\n") { it.text() }
            addTextBox(slide, itemText, x + 16, cardTop + 64, cardWidth - 32, cardHeight - 84, 17.0, theme.textSecondary, false, false, lineSpacing = 135.0)
        }
    }

    // ==========================================================================
    // Table / Process Slides — 표와 프로세스 단계 전용 디자인 언어
    // ==========================================================================

    /**
     * 비교 표 슬라이드 — AIA .sa-comparison-table을 PPTX 사각형과 텍스트 상자로 재현.
     * 헤더행은 accent 채우기 + 흰 글씨, 본문행은 줄무늬 배경.
     */
    private fun renderTableSlide(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        // Headline
        val headline = el.selectFirst(".sa-headline, h2")?.text() ?: ""

        // The first table-like element wins. With none, the slide falls back to the bullet layout.
        val tbl = el.selectFirst(".sa-comparison-table")
            ?: el.selectFirst(".comparison-table")
            ?: el.selectFirst("table")
        if (tbl == null) {
            renderBulletSlide(slide, el, theme)
            return
        }

        // The column count follows the header cells. A table without thead th still gets one
        // column, and each row shows at most that many cells.
        val headers = tbl.select("thead th").map { it.text() }
        // Only the first eight body rows are drawn.
        val bodyRows = tbl.select("tbody tr").take(8)
        val colCount = headers.size.coerceAtLeast(1)

        // Scale to fill canvas: total height from headline to bottom, center vertically
        val contentWidth = SLIDE_WIDTH - padding * 2
        val headerHeight = 40.0
        val headlineHeight = 50.0
        // The headline box is 50 points tall, but the table starts 54 points below its top, which
        // leaves a 4-point gap.
        val headlineGap = if (headline.isNotBlank()) 54.0 else 0.0
        // Every row, header included, is 40 points. A headline with five rows gives 54 + 240 =
        // 294, so topY = (540 - 294) / 2 = 123; eight rows give 414 and topY 63.
        val totalHeight = headlineGap + headerHeight * (1 + bodyRows.size)
        // If total exceeds available space, left-top. Otherwise center vertically.
        val topY = ((SLIDE_HEIGHT - totalHeight) / 2).coerceAtLeast(58.0)

        // Headline
        var tableTop = topY
        if (headline.isNotBlank()) {
            addTextBox(slide, headline, padding, tableTop, contentWidth, headlineHeight, 32.0, theme.text, true, false)
            tableTop += headlineGap
        }
        // Columns split the full width equally. Cell text is inset 12 points on the left and right
        // and 8 points on the top and bottom.
        val colWidth = contentWidth / colCount

        // Header row: accent fill bar with white text
        fillRect(slide, padding, tableTop, contentWidth, headerHeight, theme.accent)
        headers.forEachIndexed { i, h ->
            addTextBox(slide, h, padding + i * colWidth + 12, tableTop + 8, colWidth - 24, headerHeight - 16, 15.0, Color.WHITE, true, false)
        }

        // Body rows: zebra stripe
        bodyRows.forEachIndexed { rowIdx, tr ->
            val y = tableTop + headerHeight + rowIdx * headerHeight
            // Even rows use the surface colour and odd rows a half-and-half blend of surface and
            // background, which gives alternating stripes.
            val rowFill = if (rowIdx % 2 == 0)
                theme.surface
            else
                blendColor(theme.surface, theme.background, 0.5)
            fillRect(slide, padding, y, contentWidth, headerHeight, rowFill)

            tr.select("td").take(colCount).forEachIndexed { i, td ->
                addTextBox(slide, td.text(), padding + i * colWidth + 12, y + 8, colWidth - 24, headerHeight - 16, 14.0, theme.textSecondary, false, false)
            }
        }
    }

    /**
     * 프로세스/단계 슬라이드 — AIA .sa-process 플로우를 PPTX로 재현.
     * 번호가 매겨진 원형 배지 + 연결 화살표 + 최대 5개 단계.
     */
    private fun renderProcessSlide(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        // Headline
        val headline = el.selectFirst(".sa-headline, h2")?.text() ?: ""
        if (headline.isNotBlank()) {
            addTextBox(slide, headline, padding, 68.0, SLIDE_WIDTH - padding * 2, 50.0, 32.0, theme.text, true, false)
        }

        // Process stages — multiple selectors for variant compatibility
        // 1) .sa-process-step
        // 2) .sa-step
        // 3) .sa-bullet-list li, ul li, ol li (rendered as a numbered step list)
        // 4) stat blocks, step or card elements treated as steps
        var steps = el.select(".sa-process-step")
        if (steps.isEmpty()) steps = el.select(".sa-step")
        // When neither step class exists, list items take priority over generic step or card
        // elements and are handed to renderProcessStepList.
        if (steps.isEmpty()) {
            val listItems = el.select(".sa-bullet-list li, ul li, ol li")
            if (listItems.isNotEmpty()) {
                // Render bullet list items as process steps
                renderProcessStepList(slide, el, theme, listItems)
                return
            }
            // Fallback: stat blocks or any step/card elements
            val statBlocks = el.select(".sa-stat-block, .stat-block, [class*=step], [class*=card]")
            // The [class*=...] selectors match any element whose class attribute contains step or
            // card, including nested ones.
            if (statBlocks.isNotEmpty()) {
                steps = statBlocks
            }
        }
        if (steps.isEmpty()) {
            renderBulletSlide(slide, el, theme)
            return
        }

        // 5-step support: reduce font size at ≥5 steps
        val stepCount = steps.size.coerceIn(1, 5)
        val contentWidth = SLIDE_WIDTH - padding * 2
        val stepGap = 40.0
        // Example: four steps give stepWidth = (864 - 120) / 4 = 186 points. Five give (864 - 160)
        // / 5 = 140.8, which also switches to the 14 and 11 point fonts.
        val stepWidth = (contentWidth - stepGap * (stepCount - 1)) / stepCount
        val stepTop = 138.0
        // Step cards run from y 138 down to 50 points above the bottom, 352 points tall.
        val stepHeight = SLIDE_HEIGHT - stepTop - 50
        val style = cardStyleFor(el)

        val is5Plus = stepCount >= 5

        steps.take(5).forEachIndexed { i, step ->
            val x = padding + i * (stepWidth + stepGap)

            // Step background — styled decoration
            addStyledShape(slide, x, stepTop, stepWidth, stepHeight, theme, style, i)

            // Big number badge — circle with number
            val stepNum = step.selectFirst(".step-badge")?.text() ?: "${i + 1}"
            // The 36-point badge is centred on the card: its left edge is the card's centre minus
            // the 18-point radius.
            addLabeledCircle(slide, x + stepWidth / 2 - 18, stepTop + 14, 18.0, theme.accent, stepNum, Color.WHITE, 14.0)

            // Step label
            val label = step.selectFirst("h3")?.text()
                ?: step.selectFirst("strong")?.text()
                ?: ""
            // Step description — support <p>, text-only, or own-text
            val desc = step.selectFirst("p")?.text()
                ?: step.ownText().takeIf { it.isNotBlank() }
                ?: step.text().removePrefix(label).trim()

            // The description used below prefers a p, then the step's own text, then its full text
            // with the label removed from the start.
            val labelSize = if (is5Plus) 14.0 else 18.0
            val descSize = if (is5Plus) 11.0 else 14.0

            if (label.isNotBlank()) {
                addTextBox(slide, label, x + 10, stepTop + 58, stepWidth - 20, 40.0, labelSize, theme.text, true, false, TextParagraph.TextAlign.CENTER)
            }
            if (desc.isNotBlank()) {
                addTextBox(slide, desc, x + 10, stepTop + 100, stepWidth - 20, stepHeight - 116, descSize, theme.textSecondary, false, false, TextParagraph.TextAlign.CENTER, lineSpacing = 130.0)
            }

            // Arrow between steps (except last)
            if (i < stepCount - 1) {
                // The arrow glyph is centred in the 40-point gap at the card's vertical middle.
                // stepCount is capped at 5, so the fifth card has no arrow after it.
                addTextBox(slide, "→", x + stepWidth + 4, stepTop + stepHeight / 2 - 14, stepGap - 8, 28.0, 24.0, theme.accent, true, false, TextParagraph.TextAlign.CENTER)
            }
        }
    }

    /**
     * Render process steps from a bullet list (<li> elements).
     * Used when the slide has list items instead of a .sa-process-step structure.
     */
    private fun renderProcessStepList(slide: XSLFSlide, el: Element, theme: SlideTheme, items: Elements) {
        // Same geometry and badges as renderProcessSlide, but steps are numbered by position only,
        // and with four or fewer steps the description size is 13 rather than 14.
        val stepCount = items.size.coerceIn(1, 5)
        val contentWidth = SLIDE_WIDTH - padding * 2
        val stepGap = 40.0
        val stepWidth = (contentWidth - stepGap * (stepCount - 1)) / stepCount
        val stepTop = 138.0
        val stepHeight = SLIDE_HEIGHT - stepTop - 50
        val style = cardStyleFor(el)
        val is5Plus = stepCount >= 5

        items.take(5).forEachIndexed { i, li ->
            val x = padding + i * (stepWidth + stepGap)

            // Step background
            addStyledShape(slide, x, stepTop, stepWidth, stepHeight, theme, style, i)

            // Number circle
            addLabeledCircle(slide, x + stepWidth / 2 - 18, stepTop + 14, 18.0, theme.accent, "${i + 1}", Color.WHITE, 14.0)

            // Parse "<strong>Label</strong>: description" pattern
            val strong = li.selectFirst("strong")?.text() ?: ""
            val fullText = li.text()
            val label = strong.ifBlank { "" }
            // An item "<strong>Plan</strong>: gather needs" gives label "Plan" and desc "gather
            // needs". A label that is not at the start of the text stays inside desc.
            val desc = if (label.isNotBlank()) {
                fullText.removePrefix(label).removePrefix(":").removePrefix(" ").trim()
            } else {
                fullText
            }

            val labelSize = if (is5Plus) 14.0 else 18.0
            val descSize = if (is5Plus) 11.0 else 13.0

            if (label.isNotBlank()) {
                addTextBox(slide, label, x + 10, stepTop + 58, stepWidth - 20, 40.0, labelSize, theme.text, true, false, TextParagraph.TextAlign.CENTER)
            }
            if (desc.isNotBlank()) {
                addTextBox(slide, desc, x + 10, stepTop + 100, stepWidth - 20, stepHeight - 116, descSize, theme.textSecondary, false, false, TextParagraph.TextAlign.CENTER, lineSpacing = 130.0)
            }

            // Arrow between steps
            if (i < stepCount - 1) {
                addTextBox(slide, "→", x + stepWidth + 4, stepTop + stepHeight / 2 - 14, stepGap - 8, 28.0, 24.0, theme.accent, true, false, TextParagraph.TextAlign.CENTER)
            }
        }
    }

    // ==========================================================================
    // Grid Slide — icon-card 스타일 그리드
    // ==========================================================================

    private fun renderGridSlide(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        // Headline
        val headline = el.selectFirst(".sa-headline, h2")?.text() ?: ""
        if (headline.isNotBlank()) {
            addTextBox(slide, headline, padding, 68.0, SLIDE_WIDTH - padding * 2, 50.0, 32.0, theme.text, true, false)
        }

        // Grid cards — multiple selectors for variant compatibility
        var cards = el.select(".sa-grid-card")
        if (cards.isEmpty()) cards = el.select(".sa-stat-block")
        if (cards.isEmpty()) cards = el.select(".grid-card, .card")
        if (cards.isEmpty()) {
            // Fallback: direct div children with headings
            val directChildren = el.select(".slide-content > div > div, .slide-content > div").toList()
                .filter { it.selectFirst("h3") != null }
            // When no card class matches, direct children that contain an h3 become the cards.
            if (directChildren.isNotEmpty()) cards = org.jsoup.select.Elements(directChildren)
        }
        if (cards.isEmpty()) { renderBulletSlide(slide, el, theme); return }

        // paginate caps columns at three: four cards give 2 rows of 3 and seven give 3 rows of 3.
        // rows * cols never falls below the card count, so take draws every card.
        val (rows, cols) = paginate(cards.size)
        val gap = 20.0
        val contentWidth = SLIDE_WIDTH - padding * 2
        val cardWidth = (contentWidth - gap * (cols - 1)) / cols
        val gridTop = 133.0 // 68 + 50(headline) + 15(spacer)
        // Example: six cards in two rows give cardHeight = (540 - 133 - 40 - 20) / 2 = 173.5
        // points.
        val cardHeight = (SLIDE_HEIGHT - gridTop - 40 - gap * (rows - 1)) / rows
        // Compact mode: rows≥2 → smaller icon/heading/body
        val isCompact = rows >= 2
        val style = cardStyleFor(el)

        // Cards fill left to right, then top to bottom. Index parity picks accent or accentAlt for
        // both the decoration and the icon tint.
        cards.take(rows * cols).forEachIndexed { i, card ->
            val col = i % cols
            val row = i / cols
            val x = padding + col * (cardWidth + gap)
            val y = gridTop + row * (cardHeight + gap)

            // Card background — styled decoration
            addStyledShape(slide, x, y, cardWidth, cardHeight, theme, style, i)

            // Icon circle + emoji — compact: smaller
            val icon = card.selectFirst(".sa-icon")?.text() ?: ""
            val heading = card.selectFirst("h3")?.text() ?: ""
            val body = card.selectFirst("p")?.text() ?: ""

            val iconSize = if (isCompact) 14.0 else 18.0
            val headingSize = if (isCompact) 14.0 else 16.0
            val bodySize = if (isCompact) 11.0 else 13.0

            var curY = y + 10
            if (icon.isNotBlank()) {
                // The icon tile is iconSize * 2.4 points square: 43.2 normally and 33.6 in compact
                // mode.
                val iconR = iconSize * 2.4
                val iconX = x + cardWidth / 2 - iconR / 2
                val circleFill = if (i % 2 == 0) withThemeAlpha(theme, 30) else withAlpha(theme.accentAlt, 30)
                addRoundRect(slide, iconX, curY, iconR, iconR, circleFill, circleFill, 10.0)
                addTextBox(slide, icon, iconX, curY + 2, iconR, iconR - 4, iconSize - 2, theme.accent, false, false, TextParagraph.TextAlign.CENTER)
                curY += iconR + 8
            }

            // Heading
            if (heading.isNotBlank()) {
                addTextBox(slide, heading, x + 12, curY, cardWidth - 24, 30.0, headingSize, theme.text, true, false, TextParagraph.TextAlign.CENTER)
                curY += 32
            }

            // Body
            if (body.isNotBlank()) {
                // The body box takes whatever height remains below the icon and heading, minus a
                // 12-point bottom margin.
                addTextBox(slide, body, x + 12, curY, cardWidth - 24, cardHeight - (curY - y) - 12, bodySize, theme.textSecondary, false, false, TextParagraph.TextAlign.CENTER, lineSpacing = 130.0)
            }
        }
    }


    private fun renderTimeline(slide: XSLFSlide, element: Element, theme: SlideTheme) {
        // WHY: Horizontal timeline: a line across the slide with a centered dot per item,
        // the date above the line and title/description below it.
        val headline = element.selectFirst(".sa-headline, h2")?.text() ?: ""
        if (headline.isNotBlank()) {
            addTextBox(slide, headline, 54.0, padding + 20, CONTENT_WIDTH, 50.0,
                fontSize = 32.0, color = theme.text, bold = true)
        }

        // WHY: Try .sa-timeline-item first. If empty, fall back to container
        // children that contain an h3.
        var items = element.select(".sa-timeline-item")
        if (items.isEmpty()) {
            val candidates = element.select(
                ".slide-content > div > div, .stat-grid > div, .timeline-items > div"
            )
            val withH3 = candidates.filter { it.selectFirst("h3") != null }
            if (withH3.isNotEmpty()) items = Elements(withH3)
        }
        if (items.isEmpty()) {
            renderBulletSlide(slide, element, theme)
            return
        }

        val count = items.size.coerceIn(1, 6)
        // WHY: Line at y=270 (50% of 540).
        // < 5 items: regular fonts. >= 5: compact layout (smaller fonts).
        val lineY = 270.0
        val maxPerItem = 220.0
        // Example: four items give itemWidth = min(852 / 4, 220) = 213, halfItem 106.5, fillWidth
        // 639 and step 213, so the centres fall at 160.5, 373.5, 586.5 and 799.5.
        val itemWidth = if (count > 1) (CONTENT_WIDTH / count).coerceAtMost(maxPerItem) else maxPerItem
        val halfItem = itemWidth / 2
        val fillWidth = CONTENT_WIDTH - halfItem * 2
        val step = if (count > 1) fillWidth / (count - 1) else 0.0

        // WHY: Draw horizontal line at y=270 spanning the content width
        addRoundRect(slide, 54.0, lineY, CONTENT_WIDTH, 3.0,
            theme.accent, theme.accentAlt)

        for ((i, item) in items.take(6).withIndex()) {
            // A single item is centred on the slide at x 480.
            val cx = if (count == 1) SLIDE_WIDTH / 2 else 54.0 + halfItem + i * step

            // WHY: Center dot (theme.background border ring, 18pt diameter)
            val dotR = 9.0
            val dot = slide.createAutoShape()
            dot.shapeType = ShapeType.ELLIPSE
            // The +1.5 puts the dot's centre on the middle of the 3-point line.
            dot.anchor = Rectangle2D.Double(cx - dotR, lineY - dotR + 1.5, dotR * 2, dotR * 2)
            dot.fillColor = theme.accent
            dot.lineColor = theme.background
            dot.lineWidth = 3.0

            val dateText = item.selectFirst(".timeline-date")?.text() ?: ""
            val titleText = item.selectFirst(".timeline-content h3")?.text()
                ?: item.selectFirst("h3")?.text() ?: ""
            val descText = item.selectFirst(".timeline-content p")?.text()
                ?: item.selectFirst("p")?.text() ?: ""

            // WHY: Elements centered at cx. >= 5 items uses smaller fonts.
            val isCompact = count >= 5
            val dateFontSize = if (isCompact) 11.0 else 13.0
            val titleFontSize = if (isCompact) 12.0 else 14.0
            val descFontSize = if (isCompact) 10.0 else 12.0

            // The date sits 50 points above the line, the title 20 points below it and the
            // description 52 points below it. Each is in a box one itemWidth wide, centred on the
            // dot.
            if (dateText.isNotBlank()) {
                addTextBox(slide, dateText, cx - halfItem, lineY - 50, itemWidth, 28.0,
                    fontSize = dateFontSize, color = theme.accent, bold = true,
                    align = TextParagraph.TextAlign.CENTER)
            }
            if (titleText.isNotBlank()) {
                addTextBox(slide, titleText, cx - halfItem, lineY + 20, itemWidth, 30.0,
                    fontSize = titleFontSize, color = theme.text, bold = true,
                    align = TextParagraph.TextAlign.CENTER)
            }
            if (descText.isNotBlank()) {
                addTextBox(slide, descText, cx - halfItem, lineY + 52, itemWidth, 100.0,
                    fontSize = descFontSize, color = theme.textSecondary,
                    align = TextParagraph.TextAlign.CENTER, lineSpacing = 125.0)
            }
        }
    }

    private fun renderClosing(slide: XSLFSlide, element: Element, theme: SlideTheme) {
        // WHY: Closing slide with vertically centered headline and subtitle,
        // accent bars at top and bottom and a footer line.

        val closingIsDark = hasBackgroundImage(element)

        // WHY: Dark background uses white text.
        val closingTextColor = if (closingIsDark) Color.WHITE else theme.text

        // WHY: Display-font class maps to the Palatino serif family.
        val useDisplayFont = element.selectFirst(".display-font") != null
        val headlineFontFamily = if (useDisplayFont) "Palatino Linotype" else "Malgun Gothic"

        // WHY: Top/bottom accent bars.
        addRoundRect(slide, 0.0, 0.0, SLIDE_WIDTH, 6.0,
            theme.accent, theme.accentAlt)
        addRoundRect(slide, 0.0, SLIDE_HEIGHT - 6.0, SLIDE_WIDTH, 6.0,
            theme.accent, theme.accentAlt)

        // Without an h2 the headline defaults to "Thank You". The p fallback for the subtitle
        // skips text equal to the headline or containing the footer's phrase, so the footer is not
        // repeated.
        val headline = element.selectFirst("h2")?.text() ?: "Thank You"
        val subtitle = element.selectFirst(".subtitle")?.text()
            ?: element.selectFirst("p")?.text()
                ?.takeIf { it != headline && !it.contains("Built with") }
        val hasSubtitle = !subtitle.isNullOrBlank()

        // WHY: Vertically center headline + subtitle block in the 540pt slide.
        val headlineAreaH = 70.0
        val subtitleAreaH = if (hasSubtitle) 80.0 else 0.0
        val gap = if (hasSubtitle) 16.0 else 0.0
        val topDecorY = 15.0
        val totalH = topDecorY + headlineAreaH + gap + subtitleAreaH
        // Example: with a subtitle, totalH = 15 + 70 + 16 + 80 = 181, so contentTop = (540 - 181)
        // / 2 = 179.5. The short accent line sits at that y, and the headline starts 15 points
        // lower.
        val contentTop = (SLIDE_HEIGHT - totalH) / 2

        // WHY: Small decorative accent line above headline.
        addRoundRect(slide, (SLIDE_WIDTH - 80.0) / 2, contentTop, 80.0, 3.0,
            theme.accent, theme.accentAlt)

        val headlineTb = addTextBox(slide, headline, 54.0, contentTop + topDecorY,
            CONTENT_WIDTH, headlineAreaH, fontSize = 44.0,
            color = closingTextColor, bold = true,
            align = TextParagraph.TextAlign.CENTER)

        // WHY: Set font family on headline text run for serif rendering.
        val headlineRun = headlineTb.textParagraphs.firstOrNull()
            ?.textRuns?.firstOrNull()
        headlineRun?.fontFamily = headlineFontFamily

        // WHY: Subtitle below headline with 1.5 line spacing.
        if (hasSubtitle) {
            // The subtitle box starts at x 48 + 66 = 114 and is 732 wide, so it is centred (114 +
            // 732 = 846, leaving 114 on the right).
            addTextBox(slide, subtitle!!, padding + 66.0, contentTop + topDecorY + headlineAreaH + 8,
                732.0, subtitleAreaH,
                fontSize = 20.0,
                color = if (closingIsDark) Color(255, 255, 255, 200) else theme.textSecondary,
                align = TextParagraph.TextAlign.CENTER,
                lineSpacing = 150.0)
        }

        // WHY: Footer text.
        addTextBox(slide, "Built with Example Studio",
            54.0, SLIDE_HEIGHT - 36.0, CONTENT_WIDTH, 20.0,
            fontSize = 9.0, color = withAlpha(theme.textSecondary, 80),
            align = TextParagraph.TextAlign.CENTER)
    }

    private fun renderGallery(slide: XSLFSlide, element: Element, theme: SlideTheme) {
        // WHY: Gallery layout arranges up to 6 images in a grid of equal-sized cells.
        val headline = element.selectFirst("h2, .sa-headline")?.text() ?: ""
        if (headline.isNotBlank()) {
            addTextBox(slide, headline, 54.0, 48.0, CONTENT_WIDTH, 36.0,
                fontSize = 24.0, color = theme.text, bold = true)
        }

        // Any img in the section counts, not only those inside .sa-gallery.
        val images = element.select(".sa-gallery img, img")
        // count is clamped to at least 1, so a section with no images still computes a 2-column,
        // 1-row grid and then draws nothing.
        val count = images.size.coerceIn(1, 6)
        // WHY: 1-2 images: 2 columns, otherwise 3 columns.
        val cols = when {
            count <= 2 -> 2
            else -> 3
        }
        // rows = ceil(count / cols): three images give one row, and four to six give two.
        val rows = (count + cols - 1) / cols
        val galleryTop = if (headline.isNotBlank()) 96.0 else 48.0
        val galleryBottom = SLIDE_HEIGHT - 36
        val galleryH = galleryBottom - galleryTop
        val gap = 12.0
        val cellW = (CONTENT_WIDTH - (cols - 1) * gap) / cols
        // Example: five images with a headline give cells of (852 - 24) / 3 = 276 by (408 - 12) /
        // 2 = 198 points.
        val cellH = (galleryH - (rows - 1) * gap) / rows

        for ((i, img) in images.take(6).withIndex()) {
            val col = i % cols
            val row = i / cols
            val x = 54.0 + col * (cellW + gap)
            val y = galleryTop + row * (cellH + gap)

            // WHY: Background rect for the image cell
            addRoundRect(slide, x, y, cellW, cellH, theme.surface,
                withAlpha(theme.border, 60))

            // WHY: Embed actual image from data URI in HTML
            val src = img.attr("src")
            // Only data:image URIs are embedded by addDataUriPicture, and each picture is
            // stretched to fill its cell. Other sources, and decode errors, leave just the
            // placeholder rectangle.
            if (src.isNotBlank()) {
                try {
                    addDataUriPicture(slide, src, x, y, cellW, cellH)
                } catch (_: Exception) {
                    // WHY: Image load failure leaves the placeholder rect
                }
            }
        }
    }

    private fun renderHero(slide: XSLFSlide, element: Element, theme: SlideTheme) {
        // WHY: Hero layout — full-bleed background image with text overlay
        // over the bottom 45% of the slide.

        // WHY: Background image from CSS background-image: url(...)
        val heroStyle = element.selectFirst(".fullbleed-bg")?.attr("style")
        // The background URL is taken from the inline style of the .fullbleed-bg element, not from
        // the section itself.
        val bgSrc = heroStyle?.let { style ->
            Regex("""url\(([^)]+)\)""").find(style)?.groupValues?.get(1)
        }
        if (bgSrc != null) {
            try {
                // addBackgroundImage also lays its own 140-alpha black overlay over the whole
                // slide, beneath the bottom overlay added next.
                addBackgroundImage(slide.slideShow, slide, bgSrc)
            } catch (_: Exception) {
                // WHY: Hero background failure leaves transparent slide
            }
        }

        // WHY: Bottom 45% overlay: transparent fill, dark line color.
        val overlayH = SLIDE_HEIGHT * 0.45
        // overlayH is 540 * 0.45 = 243, so the overlay shape starts at y 297.
        addRoundRect(slide, 0.0, SLIDE_HEIGHT - overlayH, SLIDE_WIDTH, overlayH,
            Color(0, 0, 0, 0), // WHY: transparent top
            Color(0, 0, 0, 170)) // WHY: bottom dark overlay

        // WHY: Hero text on bottom overlay (fullbleed-overlay content)
        val overlay = element.selectFirst(".fullbleed-overlay")
        val heroTitle = overlay?.selectFirst("h2")?.text()
            ?: element.selectFirst("h2")?.text() ?: ""
        val heroSubtitle = overlay?.selectFirst("p")?.text() ?: ""
        val textColor = Color.WHITE // WHY: hero always white on overlay
        val subtextColor = Color(255, 255, 255, 210)

        if (heroTitle.isNotBlank()) {
            // The title and subtitle boxes are 596.4 points wide, 70% of CONTENT_WIDTH, at fixed y
            // 400 and 460 inside the overlay area.
            addTextBox(slide, heroTitle, 54.0, 400.0, 596.4, 50.0,
                fontSize = 32.0, color = textColor, bold = true)
        }
        if (heroSubtitle.isNotBlank()) {
            addTextBox(slide, heroSubtitle, 54.0, 460.0, 596.4, 50.0,
                fontSize = 16.0, color = subtextColor,
                lineSpacing = 150.0)
        }
    }

    private fun renderSwot(slide: XSLFSlide, element: Element, theme: SlideTheme) {
        // WHY: SWOT layout — 2x2 grid of quadrants, each with a colored
        // top bar and bullet points.
        // Positions: top-left=strengths, top-right=weaknesses,
        //             bottom-left=opportunities, bottom-right=threats
        val headline = element.selectFirst("h2, .sa-headline")?.text() ?: "SWOT Analysis"
        // The headline box is always drawn, showing "SWOT Analysis" when neither an h2 nor a
        // .sa-headline exists.
        addTextBox(slide, headline, 54.0, 48.0, CONTENT_WIDTH, 32.0,
            fontSize = 22.0, color = theme.text, bold = true)

        // WHY: SWOT quadrant colors: emerald, coral, amber, accent
        val quadrantColors = arrayOf(
            Color(52, 211, 153),  // Strengths - emerald
            Color(248, 113, 113), // Weaknesses - coral
            Color(251, 191, 36),  // Opportunities - amber
            theme.accent,         // Threats - accent
        )

        // Quadrant i takes the i-th .swot-cell in document order. A missing cell still draws an
        // empty quadrant with its default label.
        val swotCells = element.select(".swot-cell")
        val topY = 96.0   // WHY: below headline
        val bottomY = SLIDE_HEIGHT - 28
        val gridH = bottomY - topY
        val cellW = (CONTENT_WIDTH - 16) / 2
        // Each quadrant is (852 - 16) / 2 = 418 wide and (416 - 16) / 2 = 200 tall, with a
        // 16-point gutter.
        val cellH = (gridH - 16) / 2

        val labels = listOf("Strengths", "Weaknesses", "Opportunities", "Threats")

        for (i in 0 until 4) {
            val col = i % 2
            val row = i / 2
            val x = 54.0 + col * (cellW + 16)
            val y = topY + row * (cellH + 16)

            // cell background
            addRoundRect(slide, x, y, cellW, cellH, theme.surface, theme.surface)

            // colored top bar
            val barColor = quadrantColors[i]
            // The coloured bar is drawn after the cell background, so it sits along the cell's top
            // edge.
            addRoundRect(slide, x, y, cellW, 4.0, barColor, barColor)

            // WHY: h3 label and li items from the HTML cells
            val cell = swotCells.getOrNull(i)
            val label = cell?.selectFirst("h3")?.text() ?: labels[i]
            val lis = cell?.select("li")?.map { it.text() } ?: emptyList()

            // WHY: Label in quadrant color, bullet items below
            addTextBox(slide, label, x + 12, y + 12, cellW - 24, 22.0,
                fontSize = 14.0, color = barColor, bold = true)

            // WHY: Each item becomes a "- " prefixed line
            val bulletText = lis.joinToString("\n") { item ->
                "- ${item.trim().removePrefix("-").removePrefix(" ")}"
            }
            // Each item is trimmed, and one leading hyphen and one following space are dropped
            // before "- " is prefixed, so "- Fast" and "Fast" both render as "- Fast".
            if (bulletText.isNotBlank()) {
                addTextBox(slide, bulletText, x + 12, y + 38, cellW - 24, cellH - 52,
                    fontSize = 11.0, color = theme.textSecondary,
                    lineSpacing = 140.0)
            }
        }
    }

    private fun renderDashboard(slide: XSLFSlide, element: Element, theme: SlideTheme) {
        // WHY: Dashboard = KPI row + two panels (chart-panel + insight-panel),
        // or a single body panel when those panels are missing.
        val headline = element.selectFirst("h2, .sa-headline")?.text() ?: ""
        if (headline.isNotBlank()) {
            addTextBox(slide, headline, 54.0, 40.0, CONTENT_WIDTH, 28.0,
                fontSize = 20.0, color = theme.text, bold = true)
        }

        // WHY: KPI row at top (matching .dashboard-kpi-row)
        val statBlocks = element.select(".sa-stat-block, .dashboard-kpi-row .sa-stat-block")
        // Up to six KPI tiles share the width with 10-point gaps; four tiles give (852 - 30) / 4 =
        // 205.5 points each.
        val statCount = statBlocks.size.coerceIn(0, 6)
        // The KPI row is skipped when there are no stat blocks, but the panels below keep their
        // fixed top.
        if (statCount > 0) {
            val kpiTop = 78.0
            val statW = (CONTENT_WIDTH - (statCount - 1) * 10) / statCount // gap 10
            val statH = 72.0
            for ((i, sb) in statBlocks.take(6).withIndex()) {
                val x = 54.0 + i * (statW + 10)
                addRoundRect(slide, x, kpiTop, statW, statH, theme.surface, theme.surface)
                // A 3-point accent strip is drawn over each tile's top edge.
                addRoundRect(slide, x, kpiTop, statW, 3.0,
                    theme.accent, theme.accentAlt)
                val value = sb.selectFirst(".stat-value, .sa-stat-value")?.text() ?: ""
                val label = sb.selectFirst(".stat-label, .sa-stat-label")?.text() ?: ""
                if (value.isNotBlank()) {
                    addTextBox(slide, value, x + 8, kpiTop + 12, statW - 16, 28.0,
                        fontSize = 22.0, color = theme.accent, bold = true,
                        align = TextParagraph.TextAlign.CENTER)
                }
                if (label.isNotBlank()) {
                    addTextBox(slide, label, x + 8, kpiTop + 44, statW - 16, 20.0,
                        fontSize = 10.0, color = theme.textSecondary,
                        align = TextParagraph.TextAlign.CENTER)
                }
            }
        }

        // WHY: Two-panel body below KPIs
        val bodyTop = 78.0 + 72.0 + 13.0  // kpi height + gap
        // Panels start at y 163 and are 540 - 163 - 28 = 349 points tall.
        val bodyH = SLIDE_HEIGHT - bodyTop - 28
        val chartPanel = element.selectFirst(".chart-panel")
        val insightPanel = element.selectFirst(".insight-panel")

        // The split layout needs both panels. If either is missing, a single panel shows the
        // .dashboard-body or .slide-content text.
        if (chartPanel != null && insightPanel != null) {
            val chartW = CONTENT_WIDTH * 0.62
            val insightW = CONTENT_WIDTH * 0.35

            addRoundRect(slide, 54.0, bodyTop, chartW, bodyH,
                theme.surface, theme.surface)
            // Panel text is flattened and cut to 200 characters; no chart is drawn, only the
            // panel's text.
            addTextBox(slide, chartPanel.text().take(200), 54.0 + 12, bodyTop + 12,
                chartW - 24, bodyH - 24,
                fontSize = 11.0, color = theme.textSecondary,
                lineSpacing = 150.0)

            // Chart width 528.24 and insight width 298.2 leave a 25.56-point gap, so 54 + 528.24 +
            // 25.56 + 298.2 = 906 lines up with the content's right edge.
            val insightX = 54.0 + chartW + 25.56
            addRoundRect(slide, insightX, bodyTop, insightW, bodyH,
                theme.surface, theme.surface)
            addTextBox(slide, insightPanel.text().take(200), insightX + 12, bodyTop + 12,
                insightW - 24, bodyH - 24,
                fontSize = 11.0, color = theme.textSecondary,
                lineSpacing = 150.0)
        } else {
            // WHY: Single dashboard body panel when panels aren't available
            addRoundRect(slide, 54.0, bodyTop, CONTENT_WIDTH, bodyH,
                theme.surface, theme.surface)
            val bodyText = element.selectFirst(".dashboard-body, .slide-content")?.text() ?: ""
            if (bodyText.isNotBlank()) {
                // The single panel's text is cut to 400 characters. It starts at x 48 + 22 = 70,
                // 16 points inside the panel, and is 820 wide.
                addTextBox(slide, bodyText.take(400), padding + 22, bodyTop + 12,
                    CONTENT_WIDTH - 32, bodyH - 24,
                    fontSize = 12.0, color = theme.textSecondary,
                    lineSpacing = 150.0)
            }
        }
    }


    private fun splitSlide(slide: XSLFSlide, section: Element, theme: SlideTheme) {
        // Slide background
        setSolidBackground(slide, theme.background)

        // The left half becomes a solid accent block, since the gradient's start and end colours
        // are the same, and the right half holds themed content.
        val splitX = SLIDE_WIDTH / 2

        // Left gradient panel (accent)
        addGradientRect(slide, 0.0, 0.0, splitX, SLIDE_HEIGHT, theme.accent, theme.accent)

        val leftPanel = section.selectFirst(".split-left")
        val rightPanel = section.selectFirst(".split-right")

        // The left panel supplies its h2 and first p; the right panel supplies its h3 and the text
        // of every li.
        val title = leftPanel?.selectFirst("h2")?.text() ?: ""
        val subtitle = leftPanel?.selectFirst("p")?.text() ?: ""
        val rightTitle = rightPanel?.selectFirst("h3")?.text() ?: ""
        val listItems = rightPanel?.select("li")?.map { it.text() } ?: emptyList()

        // Left: white text on gradient
        if (title.isNotBlank()) {
            // The left text boxes are inset 40 points on both sides of the 480-point panel, so
            // they are 400 wide.
            addTextBox(slide, title, 40.0, 162.0, splitX - 80, 56.0,
                fontSize = 28.0, color = Color.WHITE, bold = true, lineSpacing = 120.0)
        }
        if (subtitle.isNotBlank()) {
            addTextBox(slide, subtitle, 40.0, 226.0, splitX - 80, 100.0,
                fontSize = 15.0, color = Color(255, 255, 255, 210), lineSpacing = 160.0)
        }

        // Right: themed content
        val rightX = splitX + 40
        // Right-side content starts at 520 and is 400 wide, ending 40 points from the slide edge.
        val rightW = SLIDE_WIDTH - rightX - 40

        if (rightTitle.isNotBlank()) {
            addTextBox(slide, rightTitle, rightX, 68.0, rightW, 36.0,
                fontSize = 20.0, color = theme.text, bold = true)
        }

        if (listItems.isNotEmpty()) {
            // All items go into one text box as "• item" lines, not as bullet paragraphs.
            val bulletText = listItems.joinToString("\n") { "• $it" }
            addTextBox(slide, bulletText, rightX, 116.0, rightW, 392.0,
                fontSize = 14.0, color = theme.textSecondary, lineSpacing = 170.0)
        }
    }

    // ─── POI Shape Helpers ─────────────────────────────────────

    private fun addDataUriPicture(slide: XSLFSlide, dataUri: String, x: Double, y: Double, w: Double, h: Double) {
        // Only data:image/ URIs are handled; anything else, or a URI without a comma, adds
        // nothing.
        if (!dataUri.startsWith("data:image/")) return
        val commaIdx = dataUri.indexOf(',')
        if (commaIdx < 0) return
        // The MIME type is the text between the first colon and the next semicolon, so
        // "data:image/png;base64,..." gives "image/png". PNG is chosen when that text contains
        // "png", and anything else is stored as JPEG.
        val metaStart = dataUri.indexOf(':') + 1
        val metaEnd = dataUri.indexOf(';', metaStart)
        val meta = if (metaEnd > metaStart) dataUri.substring(metaStart, metaEnd) else "image/jpeg"
        val pictureType = when {
            meta.contains("png") -> PictureData.PictureType.PNG
            else -> PictureData.PictureType.JPEG
        }
        // Everything after the first comma is decoded with the basic Base64 decoder, which throws
        // on whitespace or invalid characters; the gallery caller catches that.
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
    ): List<TextRun> {
        val runs = mutableListOf<TextRun>()
        // Only direct children are visited. A text node becomes a plain run, and a child element
        // becomes one run for all of its text, styled only by its own tag, so nested formatting
        // such as bold inside a span is flattened.
        for (node in elem.childNodes()) {
            when (node) {
                is TextNode -> {
                    // wholeText keeps the node's original whitespace. Nodes that contain only
                    // whitespace add no run.
                    val text = node.wholeText
                    if (text.isNotBlank()) {
                        runs.add(TextRun(text, baseFontSize, baseColor))
                    }
                }
                is Element -> {
                    val tag = node.tagName().lowercase()
                    val text = node.text()
                    if (text.isBlank()) continue
                    // Inline code is set at 90% of the base size, in the code colour and a
                    // monospace family.
                    when (tag) {
                        "strong", "b" -> runs.add(
                            TextRun(text, baseFontSize, baseColor, bold = true)
                        )
                        "i", "em" -> runs.add(
                            TextRun(text, baseFontSize, baseColor, italic = true)
                        )
                        "code" -> runs.add(
                            TextRun(text, baseFontSize * 0.9, codeColor,
                                fontFamily = "Consolas")
                        )
                        else -> {
                            // Nestable tags (span, etc.) → inherit parent style
                            runs.add(TextRun(text, baseFontSize, baseColor))
                        }
                    }
                }
            }
        }
        // When nothing produced a run, the element's full text becomes one plain run, so every
        // list item yields at least one run, even an empty one.
        if (runs.isEmpty()) {
            runs.add(TextRun(elem.text(), baseFontSize, baseColor))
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
        // The first item reuses the box's first paragraph when that paragraph is blank, which
        // avoids an empty leading bullet; later items always append a new paragraph.
        val para = if (index == 0) {
            val existing = if (shape.textParagraphs.isNotEmpty())
                shape.textParagraphs[0] else null
            if (existing != null && existing.text.isBlank()) existing
            else shape.addNewTextParagraph()
        } else {
            shape.addNewTextParagraph()
        }

        // Bullet layout: a 36-point left margin with a 20-point indent and 140% line spacing.
        para.isBullet = true
        para.bulletCharacter = "•"
        para.indent = 20.0
        para.leftMargin = 36.0
        // A positive value is read as a percentage of the line height, so every item after the
        // first gets 80% of a line of space above it.
        para.spaceBefore = if (index == 0) 0.0 else 80.0
        para.lineSpacing = 140.0

        // Each run is copied onto the paragraph with its family, size, colour and bold and italic
        // flags. No East Asian face is set here, unlike in addTextBox.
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
        // Wrapping together with NORMAL autofit marks the text to shrink to fit the fixed box
        // instead of overflowing it.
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
        // Every box starts in the sans face for both Latin and East Asian text. Some callers
        // afterwards change only the first run's family.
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
            // getRPr(true) creates the run properties when they are absent. Any existing ea
            // element is unset first, so the run ends up with exactly one.
            val rPr = run.getRPr(true)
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
        // A fully transparent line of zero width hides the shape's outline.
        shape.setLineColor(Color(0, 0, 0, 0))
        shape.setLineWidth(0.0)

        // Translucent colours are written straight into the shape XML as an srgbClr with an alpha
        // child; opaque colours go through setFillColor.
        if (color.alpha < 255) {
            // Direct CT_ShapeProperties manipulation for alpha support
            try {
                val ctShape = shape.xmlObject as CTShape
                val spPr = ctShape.spPr ?: ctShape.addNewSpPr()
                val solidFill = spPr.addNewSolidFill()
                val srgbClr = solidFill.addNewSrgbClr()
                srgbClr.setVal(byteArrayOf(color.red.toByte(), color.green.toByte(), color.blue.toByte()))
                // alpha val = percentage * 1000 (0-100000 range)
                srgbClr.addNewAlpha().setVal((color.alpha / 255.0 * 100000).toInt())
            } catch (_: Exception) {
                // Graceful fallback — use RGB-only if CT manipulation fails
                shape.setFillColor(Color(color.red, color.green, color.blue))
            }
        } else {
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
            // Angles are stored in 60000ths of a degree, so 270 becomes 16200000. scaled makes the
            // angle follow the shape's aspect ratio.
            lin.ang = (angleDeg * 60000).toInt()
            lin.scaled = true

            // Gradient stops
            val gsLst = gradFill.addNewGsLst()

            val stop1 = gsLst.addNewGs()
            // There are exactly two stops: the start colour at 0 and the end colour at 100000, the
            // far end of the shape. Each carries an alpha only when it is translucent.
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
            // If editing the XML fails, the shape falls back to a solid fill in the start colour.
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
        // Every rounded rectangle gets a 1-point outline in borderColor. Many callers pass the
        // fill colour as the border so the outline blends in.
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
                // Index 0 is removed once per original guide, which empties the list because each
                // removal shifts the rest down.
                for (i in gds.indices) avLst.removeGd(0)
            }

            val minDim = min(width, height)
            // Example: radius 12 on a 30-point tall shape gives 12 / 30 * 50000 = 20000. On a
            // 4-point bar it gives 150000, clamped to 25000. A zero-size side falls back to 5000.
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
        // Every styled card is a rounded rectangle plus the soft outer shadow from applyShadow.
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
        // closest checks the element itself first, so a section.slide passed in directly reads its
        // own data-card-style.
        val attrValue = slideSection?.attr("data-card-style")?.takeIf { it.isNotBlank() }
        if (attrValue != null) {
            // An unrecognised attribute value falls through to the hash fallback instead of
            // failing.
            parseCardStyle(attrValue)?.let { return it }
        }

        // 2) Fallback: hashCode of headline text (or of the element itself)
        val hash = section.selectFirst(".sa-headline, h2")?.text()?.hashCode()
            ?: section.hashCode()
        // floorMod keeps negative hash codes in range; a hash of -7 picks index 1 of 4. The same
        // headline text always maps to the same style.
        return AccentStyle.entries[Math.floorMod(hash, AccentStyle.entries.size)]
    }

    /**
     * Parse a data-card-style attribute string into an AccentStyle.
     * Accepts: "top-stripe", "top_stripe", "left-stripe", "left_stripe",
     *          "accent-header", "accent_header", "bottom-bar", "bottom_bar"
     */
    private fun parseCardStyle(value: String): AccentStyle? {
        // Example: "Left-Stripe" lowercases to "left-stripe" and is normalised to "left_stripe".
        val normalized = value.lowercase().replace("-", "_")
        return when (normalized) {
            "top_stripe" -> AccentStyle.TOP_STRIPE
            "left_stripe" -> AccentStyle.LEFT_STRIPE
            "accent_header" -> AccentStyle.ACCENT_HEADER
            "bottom_bar" -> AccentStyle.BOTTOM_BAR
            else -> null
        }
    }



    private fun addStyledShape(slide: XSLFSlide, x: Double, y: Double, width: Double, height: Double,
                          theme: SlideTheme, style: AccentStyle, index: Int = 0): XSLFAutoShape {
        // The card is drawn first and the accent piece after it, so the decoration lies on top of
        // the card's edge.
        val shape = addCard(slide, x, y, width, height, theme.surface, theme.border)
        // Even indexes use accent and odd ones accentAlt; the outlines of the stripe and the
        // bottom bar use the other colour.
        val accentColor = if (index % 2 == 0) theme.accent else theme.accentAlt

        when (style) {
            AccentStyle.TOP_STRIPE -> {
                addRoundRect(slide, x + 1, y, width - 2, 4.0, accentColor, if (index % 2 == 0) theme.accentAlt else theme.accent)
            }
            AccentStyle.LEFT_STRIPE -> {
                fillRect(slide, x, y + 8.0, 5.0, height - 16.0, accentColor)
            }
            AccentStyle.ACCENT_HEADER -> {
                // The header band is 15% accent and 85% surface, a light tint over the top 36
                // points of the card.
                fillRect(slide, x + 1, y + 1, width - 2, 36.0, blendColor(accentColor, theme.surface, 0.85))
            }
            AccentStyle.BOTTOM_BAR -> {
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
        // The defaults give an 8-point blur (101600 EMU) and a 0.75-point offset (9525 EMU) at 90
        // degrees (5400000), in black at 6% opacity (alpha 6000). Failures leave the card without
        // a shadow.
        try {
            val ctShape = shape.xmlObject as CTShape
            val spPr = ctShape.spPr ?: ctShape.addNewSpPr()
            val effectLst = spPr.addNewEffectLst()
            val outerShdw = effectLst.addNewOuterShdw()
            outerShdw.blurRad = (blurPt * 12700).toLong()
            outerShdw.dist = (distPt * 12700).toLong()
            outerShdw.dir = (angle * 60000).toInt()

            val srgbClr = outerShdw.addNewSrgbClr()
            srgbClr.setVal(byteArrayOf(0, 0, 0))
            srgbClr.addNewAlpha().setVal(alpha * 1000)
        } catch (e: Exception) {}
    }

    /**
     * Add a text box with styled runs
     */
    private fun addTextBox(slide: XSLFSlide, runs: List<TextRun>, x: Double, y: Double,
                      width: Double, height: Double, align: TextParagraph.TextAlign = TextParagraph.TextAlign.LEFT,
                      lineSpacing: Double? = null): XSLFTextBox {
        val textBox = slide.createTextBox()
        textBox.anchor = Rectangle2D.Double(x, y, width, height)
        textBox.clearText()
        textBox.wordWrap = true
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

    /**
     * Creates the slide's bg and bgPr elements when they are missing, so callers can always write
     * a fill into the returned properties.
     */
    private fun getBackgroundProperties(
        slide: XSLFSlide
    ): org.openxmlformats.schemas.presentationml.x2006.main.CTBackgroundProperties {
        val ctSlide = slide.xmlObject
        val cSld = ctSlide.cSld
        val bg = if (cSld.isSetBg) cSld.bg else cSld.addNewBg()
        return if (bg.isSetBgPr) bg.bgPr else bg.addNewBgPr()
    }

    /**
     * All three fill kinds are cleared before the solid one is added, so a slide switched from a
     * gradient or pattern keeps only one fill.
     */
    private fun setSolidBackground(slide: XSLFSlide, color: Color) {
        try {
            val bgPr = getBackgroundProperties(slide)
            if (bgPr.isSetGradFill) bgPr.unsetGradFill()
            if (bgPr.isSetPattFill) bgPr.unsetPattFill()
            if (bgPr.isSetSolidFill) bgPr.unsetSolidFill()

            val solidFill = bgPr.addNewSolidFill()
            val srgbClr = solidFill.addNewSrgbClr()
            srgbClr.setVal(byteArrayOf(color.red.toByte(), color.green.toByte(), color.blue.toByte()))
        } catch (e: Exception) {
            // If the direct XML edit throws, POI's own background fill setter is used instead.
            slide.background.fillColor = color
        }
    }

    private fun applyBackdrop(slide: XSLFSlide, theme: SlideTheme) {
        // Every SlideBackdrop value has a branch. Each one sets a background fill, and most add
        // translucent shapes; renderSlide calls this before any layout renderer, so those shapes
        // lie beneath all content.
        when (theme.backdrop) {
            SlideBackdrop.CLEAN -> setSolidBackground(slide, theme.background)

            // The end colour is the background blended 40% toward a mix of 60% surface and 40%
            // accent, laid at 135 degrees.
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
                // The circles are partly off-slide; the first spans x 720 to 1000 and y -81 to
                // 199, so only part of it shows.
                addCircle(slide, 720.0, -81.0, 280.0, withAlpha(theme.accent, 25))
                addCircle(slide, -48.0, 297.0, 220.0, withAlpha(theme.accentAlt, 20))
                addCircle(slide, 384.0, 378.0, 160.0, withAlpha(theme.accent, 18))
            }

            SlideBackdrop.CORNER_GLOW -> {
                setSolidBackground(slide, theme.background)
                // The large circle covers x 576 to 936 and y 243 to 603, running past the bottom
                // edge.
                addCircle(slide, 576.0, 243.0, 360.0, withAlpha(theme.accent, 30))
                addCircle(slide, -76.8, -54.0, 200.0, withAlpha(theme.accentAlt, 18))
            }

            SlideBackdrop.ACCENT_EDGE -> {
                setSolidBackground(slide, theme.background)
                // A 6-point gradient strip at the left edge plus a 3-point translucent bar along
                // the bottom.
                addGradientRect(slide, 0.0, 0.0, 6.0, SLIDE_HEIGHT, theme.accent, theme.accentAlt, 180.0)
                addRoundRect(slide, 0.0, SLIDE_HEIGHT - 3.0, SLIDE_WIDTH, 3.0, withAlpha(theme.accent, 60), withAlpha(theme.accentAlt, 60))
            }

            // DOTS, GRID_ACCENT and NOISE all use the same diagonal pattern fill from
            // setPatternBackground.
            SlideBackdrop.DOTS -> setPatternBackground(slide, theme)

            SlideBackdrop.WAVE -> {
                setSolidBackground(slide, theme.background)
                // Two wide ellipses extend past both sides and the bottom; the first spans x -144
                // to 1104 and y 351 to 594.
                addEllipse(slide, -144.0, 351.0, 1248.0, 243.0, withAlpha(theme.accent, 22))
                addEllipse(slide, -96.0, 405.0, 1152.0, 189.0, withAlpha(theme.accentAlt, 18))
                addRoundRect(slide, 0.0, 0.0, SLIDE_WIDTH, 3.0, theme.accent, theme.accentAlt)
            }

            SlideBackdrop.RADIAL -> {
                // A linear gradient at 0 degrees from the background to a colour of 25% accent and
                // 75% background, plus one translucent circle.
                val edge = blendColor(theme.accent, theme.background, 0.75)
                setGradientBackground(slide, theme.background, edge, 0.0)
                addCircle(slide, 300.0, 90.0, 360.0, withAlpha(theme.accent, 20))
            }

            SlideBackdrop.SPLIT -> {
                setSolidBackground(slide, theme.background)
                // The left 38% of the width, 364.8 points, fades from full accent to a colour of
                // 60% accent and 40% background.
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
                // The top colour is 15% accent and 85% background, fading to plain background at
                // 135 degrees.
                val topColor = blendColor(theme.accent, theme.background, 0.85)
                setGradientBackground(slide, topColor, theme.background, 135.0)
                addCircle(slide, 576.0, 108.0, 300.0, withAlpha(theme.accent, 15))
                addCircle(slide, 144.0, 297.0, 200.0, withAlpha(theme.accentAlt, 12))
            }

            SlideBackdrop.AURORA -> {
                val base = theme.background
                // glowMid is 85% background and 15% accent.
                val glowMid = blendColor(base, theme.accent, 0.15)
                setGradientBackground(slide, base, glowMid, 135.0)
                addEllipse(slide, -96.0, -108.0, 672.0, 324.0, withAlpha(theme.accent, 18))
                addEllipse(slide, 384.0, 162.0, 672.0, 324.0, withAlpha(theme.accentAlt, 15))
                addCircle(slide, 192.0, 378.0, 180.0, withAlpha(theme.accent, 12))
            }

            SlideBackdrop.HORIZON -> {
                setSolidBackground(slide, theme.background)
                // The gradient covers the bottom 45% of the slide from y 297, from accent at alpha
                // 18 to accentAlt at alpha 25; addGradientRect writes each stop's alpha.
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
                // The base is 95% background and 5% accent.
                val base = blendColor(theme.background, theme.accent, 0.05)
                setSolidBackground(slide, base)
                addCircle(slide, 528.0, 189.0, 450.0, withAlpha(theme.accent, 16))
            }

            SlideBackdrop.BURST -> {
                setSolidBackground(slide, theme.background)
                // Three overlapping circles are anchored past the top-right corner, each partly
                // off-slide.
                addCircle(slide, 816.0, -81.0, 400.0, withAlpha(theme.accent, 22))
                addCircle(slide, 768.0, -54.0, 280.0, withAlpha(theme.accentAlt, 16))
                addCircle(slide, 864.0, -27.0, 160.0, withAlpha(theme.accent, 12))
            }

            SlideBackdrop.DIAGONAL_STRIPE -> {
                val stripeColor = blendColor(theme.background, theme.accent, 0.08)
                // A 45-degree gradient from the background to a tint of 8% accent, plus a 4-point
                // bar at the bottom.
                setGradientBackground(slide, theme.background, stripeColor, 45.0)
                addRoundRect(slide, 0.0, SLIDE_HEIGHT - 4.0, SLIDE_WIDTH, 4.0, theme.accent, theme.accentAlt)
            }

            SlideBackdrop.GEOMETRIC -> {
                setSolidBackground(slide, theme.background)
                // Circle positions are fractions of the slide size; the first sits at (720, 54).
                // The bottom bar covers 40% of the width and has a transparent outline.
                addCircle(slide, SLIDE_WIDTH * 0.75, SLIDE_HEIGHT * 0.1, 120.0, withAlpha(theme.accent, 18))
                addCircle(slide, SLIDE_WIDTH * 0.82, SLIDE_HEIGHT * 0.25, 80.0, withAlpha(theme.accentAlt, 15))
                addCircle(slide, SLIDE_WIDTH * 0.7, SLIDE_HEIGHT * 0.32, 60.0, withAlpha(theme.accent, 12))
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
                // The tint is an even mix of accent and accentAlt, used for the single circle.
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
                // The middle circle uses the background colour at alpha 80, which lightens the
                // band between the outer and inner accent circles.
                addCircle(slide, 360.0, 150.0, 240.0, withAlpha(theme.background, 80))
                addCircle(slide, 400.0, 190.0, 160.0, withAlpha(theme.accent, 10))
            }

            SlideBackdrop.NOISE -> setPatternBackground(slide, theme)
        }
    }

    /**
     * Same clearing steps as setSolidBackground, followed by a two-stop linear gradient. Unlike
     * addGradientRect, no alpha is written, so background stops are opaque; on failure the slide
     * falls back to a solid fill in the from colour.
     */
    private fun setGradientBackground(slide: XSLFSlide, from: Color, to: Color, angleDeg: Double) {
        try {
            val bgPr = getBackgroundProperties(slide)
            if (bgPr.isSetSolidFill) bgPr.unsetSolidFill()
            if (bgPr.isSetPattFill) bgPr.unsetPattFill()
            if (bgPr.isSetGradFill) bgPr.unsetGradFill()

            val gradFill = bgPr.addNewGradFill()
            val lin = gradFill.addNewLin()
            lin.ang = (angleDeg * 60000).toInt()
            lin.scaled = true

            val gsLst = gradFill.addNewGsLst()
            val stop1 = gsLst.addNewGs()
            stop1.pos = 0
            val fromClr = stop1.addNewSrgbClr()
            fromClr.setVal(byteArrayOf(from.red.toByte(), from.green.toByte(), from.blue.toByte()))

            val stop2 = gsLst.addNewGs()
            stop2.pos = 100000
            val toClr = stop2.addNewSrgbClr()
            toClr.setVal(byteArrayOf(to.red.toByte(), to.green.toByte(), to.blue.toByte()))
        } catch (e: Exception) {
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
            // The LT_DN_DIAG preset draws accent lines at 12% opacity (12000) over the opaque
            // theme background.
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
            setSolidBackground(slide, theme.background)
        }
    }

    /**
     * A factor of 0 returns from and 1 returns to. Blending (200, 100, 0) toward (0, 0, 0) with
     * 0.25 gives (150, 75, 0). The result is always opaque.
     */
    private fun blendColor(from: Color, to: Color, factor: Double): Color {
        val r = (from.red * (1 - factor) + to.red * factor).toInt().coerceIn(0, 255)
        val g = (from.green * (1 - factor) + to.green * factor).toInt().coerceIn(0, 255)
        val b = (from.blue * (1 - factor) + to.blue * factor).toInt().coerceIn(0, 255)
        return Color(r, g, b)
    }

    private fun addBackgroundImage(ppt: XMLSlideShow, slide: XSLFSlide, src: String) {
        try {
            // For a data URI, everything after the first comma is decoded. Any other source is
            // treated as Base64 itself, so a plain path or web address fails to decode and is only
            // logged.
            val dataString = if (src.startsWith("data:")) src.substringAfter(",", "") else src
            if (dataString.isBlank()) return

            // Whitespace is stripped first because the basic decoder rejects it, as in Base64 that
            // has been wrapped across lines in an inline style.
            val clean = dataString.replace("\\s".toRegex(), "")
            val bytes = Base64.getDecoder().decode(clean)
            // PNG is chosen if "png" appears anywhere in the source string; otherwise JPEG.
            val pictureData = if (src.contains("png")) PictureData.PictureType.PNG else PictureData.PictureType.JPEG
            val pd = ppt.addPicture(bytes, pictureData)
            val pic = slide.createPicture(pd)
            pic.anchor = Rectangle2D.Double(0.0, 0.0, SLIDE_WIDTH, SLIDE_HEIGHT)

            // A black overlay at alpha 140 of 255, about 55%, darkens the picture across the whole
            // slide.
            val overlay = slide.createAutoShape()
            overlay.shapeType = org.apache.poi.sl.usermodel.ShapeType.RECT
            overlay.anchor = Rectangle2D.Double(0.0, 0.0, SLIDE_WIDTH, SLIDE_HEIGHT)
            overlay.fillColor = Color(0, 0, 0, 140)
            overlay.lineColor = Color(0, 0, 0, 0)
            overlay.lineWidth = 0.0
        } catch (e: Exception) {
            // Errors are logged and swallowed, leaving whatever shapes were already added.
            println("[PPTX] Background image error: ${e.message}")
        }
    }

    private fun hasBackgroundImage(el: Element): Boolean {
        // True when a data-bg attribute exists, even an empty one, or when the inline style
        // mentions background-image.
        return el.hasAttr("data-bg") || el.attr("style").contains("background-image")
    }

    /**
     * x and y are the top-left of the bounding box, not the centre, and size is the diameter. The
     * outline is fully transparent.
     */
    private fun addCircle(slide: XSLFSlide, x: Double, y: Double, size: Double, color: Color) {
        val circle = slide.createAutoShape()
        circle.shapeType = org.apache.poi.sl.usermodel.ShapeType.ELLIPSE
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
        // alpha runs from 0 to 255, and Color throws for values outside that range.
        return Color(color.red, color.green, color.blue, alpha)
    }

    /**
     * Get theme-based color with alpha
     */
    private fun withThemeAlpha(theme: SlideTheme, alpha: Int): Color {
        // Always uses the accent colour; withThemeAlpha(theme, 40) gives accent at about 16%
        // opacity.
        return Color(theme.accent.red, theme.accent.green, theme.accent.blue, alpha)
    }

    /**
     * Add circle with centered text - uses PPTX native auto shape
     */
    private fun addLabeledCircle(slide: XSLFSlide, centerX: Double, y: Double, size: Double, color: Color,
                       label: String, textColor: Color, fontSize: Double) {
        // The circle's bounding box starts at (centerX, y) and is size * 2 square, so size acts as
        // a radius. The label box covers the same square, starting 2 points lower and 4 points
        // shorter.
        val circle = slide.createAutoShape()
        circle.shapeType = org.apache.poi.sl.usermodel.ShapeType.ELLIPSE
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

    private fun paginate(total: Int, max: Int = 3): Pair<Int, Int> {
        // Returns (rows, columns), with columns = total clamped to 1..max and rows rounded up.
        // paginate(5) gives (2, 3) and paginate(0) gives (0, 1).
        val perPage = total.coerceIn(1, max)
        return Pair((total + perPage - 1) / perPage, perPage)
    }



    @Suppress("MagicNumber")
    private fun parseHexColor(hex: String): Color {
        // Takes six hex digits with or without a leading '#', e.g. "1E90FF" gives (30, 144, 255).
        // Shorter input throws.
        val hex = hex.removePrefix("#")
        // Characters after the sixth are ignored, and non-hex digits throw NumberFormatException.
        val r = hex.substring(0, 2).toInt(16)
        val g = hex.substring(2, 4).toInt(16)
        val b = hex.substring(4, 6).toInt(16)
        return Color(r, g, b)
    }

    /** "#RRGGBB" of a palette colour (the inverse of [parseHexColor]). */
    private fun toHex(c: Color): String = "#%02X%02X%02X".format(c.red, c.green, c.blue)

    // JSON 숫자 필드 — 없거나 숫자가 아니면 0.0
    private fun jsonDouble(obj: JsonObject, key: String): Double =
        obj[key]?.jsonPrimitive?.doubleOrNull ?: 0.0

    /**
     * Reads theme colours from the page's inline style blocks, using the last
     * [data-theme="custom"] rule and otherwise the last :root rule. A missing required colour or
     * any parse error returns null, so convertHtml2 falls back to the named palette.
     */
    fun extractCustomPalette(html: Document): SlideTheme? = run { try {
        val styles = html.select("style").joinToString("\n") { it.data() }
        // [^}]+ stops at the first closing brace, so only the declarations of a single flat rule
        // are read.
        val darkBlock = Regex("""\[data-theme="custom"\]\s*\{([^}]+)\}""")
            .findAll(styles).lastOrNull()
            ?: Regex(""":root\s*\{([^}]+)\}""").findAll(styles).lastOrNull()
            ?: return null

        val block = darkBlock.groupValues[1]

        fun findColor(name: String): Color? {
            // Only six-digit #RRGGBB values are accepted. Shorthand, rgb() or var() values count
            // as missing.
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

        // bg, text and accent are required. surface and border default to bg, text-secondary to
        // text, and accent-alt to accent, and SlideBackdrop.parse turns a missing backdrop into
        // GRADIENT.
        val bg = findColor("bg") ?: return null
        SlideTheme(
            background = bg,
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
    } }

    // ── Data Classes ──

    /**
     * 슬라이드별 디자인 설정 — 카드 스타일과 배경(backdrop) 재정의. 지정이 없으면 null.
     */
    data class SlideDesign(
        val cardStyle: AccentStyle?,
        val backdropOverride: SlideBackdrop?,
    )

    /**
     * 슬라이드 렌더링 팔레트. backdrop 을 생략하면 GRADIENT.
     */
    data class SlideTheme(
        val background: Color,
        val surface: Color,
        val text: Color,
        val textSecondary: Color,
        val accent: Color,
        val accentAlt: Color,
        val border: Color,
        val backdrop: SlideBackdrop = SlideBackdrop.GRADIENT,
    )

    /**
     * One styled span as produced by collectRuns. The default family is the same sans face that
     * addTextBox uses.
     */
    data class TextRun(
        val text: String,
        val fontSize: Double,
        val color: Color,
        val bold: Boolean = false,
        val italic: Boolean = false,
        val fontFamily: String = "Malgun Gothic",
    )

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
        val slideDesigns: Map<Int, SlideDesign> = emptyMap(),
        val fontDisplay: String = "",
        val fontBody: String = "",
        val fontMono: String = "",
        val themeMode: String = "light"
    ) {
        /**
         * Helpers for building a CustomPalette from JSON and for the luminance-based contrast
         * checks that parsePalette and toCssVariables rely on.
         */
        companion object {
            /**
             * Seeds listed here keep dark mode in resolveMode, whatever the background's
             * luminance.
             */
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

            fun getCanonicalBackgrounds(): Map<String, String> = canonicalBackgrounds
            fun getSeedKeys(): Set<String> = darkThemes

            // ── WCAG contrast helpers ───────────────────────────────────

            private fun parseHex(hex: String): List<Double>? {
                // Returns the channels as 0..1 fractions, or null for anything other than six hex
                // digits after an optional #.
                val h = hex.trim().removePrefix("#")
                if (h.length != 6) return null
                return listOf(
                    (h.substring(0, 2).toIntOrNull(16) ?: return null) / 255.0,
                    (h.substring(2, 4).toIntOrNull(16) ?: return null) / 255.0,
                    (h.substring(4, 6).toIntOrNull(16) ?: return null) / 255.0,
                )
            }

            /**
             * Each channel is linearised, then weighted 0.2126, 0.7152 and 0.0722, so white gives
             * 1.0 and black gives 0.0.
             */
            private fun relativeLuminance(rgb: List<Double>): Double {
                val r = linearizeChannel(rgb[0])
                val g = linearizeChannel(rgb[1])
                val b = linearizeChannel(rgb[2])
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
                    // The ratio treats the background as the lighter colour: (bgLum + 0.05) /
                    // (fgLum + 0.05). A foreground lighter than the background only passes after
                    // enough darkening.
                    val ratio = (bgLum + 0.05) / (fgLum + 0.05)
                    if (ratio >= minRatio) break
                    // Darken: scale each channel by 0.9
                    fg = fg.map { it * 0.9 }.toMutableList()
                    attempts++
                }

                // A colour that was never changed is returned in its original spelling. A darkened
                // one is rebuilt in uppercase with each channel truncated, so #808080 on white
                // becomes #737373 after one step.
                if (attempts == 0) return color
                return "#" + fg.joinToString("") { v ->
                    "%02X".format((v * 255).toInt())
                }
            }

            /**
             * Return the best contrasting text color (#FFFFFF or #14161C) for a given background.
             * Uses WCAG relative luminance.
             */
            fun contrastingText(bgHex: String): String {
                // Malformed input returns white.
                val h = bgHex.trim().removePrefix("#")
                if (h.length != 6) return "#FFFFFF"
                val rgb = listOf(
                    (h.substring(0, 2).toIntOrNull(16) ?: return "#FFFFFF") / 255.0,
                    (h.substring(2, 4).toIntOrNull(16) ?: return "#FFFFFF") / 255.0,
                    (h.substring(4, 6).toIntOrNull(16) ?: return "#FFFFFF") / 255.0,
                )
                val lum = 0.2126 * linearizeChannel(rgb[0]) +
                        0.7152 * linearizeChannel(rgb[1]) +
                        0.0722 * linearizeChannel(rgb[2])
                // Dark text is chosen above 0.4 luminance and white otherwise; #FFFF00 has
                // luminance 0.9278 and gets dark text.
                return if (lum > 0.4) "#14161C" else "#FFFFFF"
            }

            /**
             * Extract the outermost `{...}` span of [text] and parse it as a [CustomPalette].
             * Returns null on any failure.
             */
            fun parsePalette(text: String): CustomPalette? {
                // The JSON is cut from the first { to the last }, so surrounding prose or code
                // fences are ignored. Any exception, including a missing required colour, returns
                // null.
                return try {
                    val start = text.indexOf('{')
                    val end = text.lastIndexOf('}')
                    if (start < 0 || end <= start) return null
                    val jsonStr = text.substring(start, end + 1)
                    val root = Json.parseToJsonElement(jsonStr).jsonObject

                    // A palette object is required; without one nothing is returned.
                    val paletteObj = root["palette"]?.jsonObject ?: return null

                    // seed_theme wins over theme, and when both are absent the seed is paper.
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
                    val slideDesigns = mutableMapOf<Int, SlideDesign>()
                    // Entries without an integer slide_number are skipped, and a later duplicate
                    // number replaces the earlier entry. An unknown card_style becomes null, and
                    // an unknown backdrop_override becomes GRADIENT.
                    slidesArr?.forEach { el ->
                        val obj = el.jsonObject
                        val num = obj["slide_number"]?.jsonPrimitive?.intOrNull ?: return@forEach
                        val cardStyle = obj["card_style"]?.jsonPrimitive?.contentOrNull
                            ?.let { parseCardStyle(it) }
                        val backdropOverride = obj["backdrop_override"]?.jsonPrimitive?.contentOrNull
                            ?.let { SlideBackdrop.parse(it) }
                        slideDesigns[num] = SlideDesign(cardStyle, backdropOverride)
                    }

                    // ── Canonical palette ──────────────────────────────────
                    // When the seed_theme matches a known palette, its bg/surface/text/border
                    // values replace the ones given in the palette block.
                    val canonical = palettes[seed]
                    // For a known seed, bg, surface, text, text-secondary and border come from the
                    // built-in palette and the JSON values are not read, while accent and
                    // accent-alt always come from the JSON. With an unknown seed, every key must
                    // be present, or !! throws and the whole parse returns null.
                    val bgColor      = canonical?.background?.let(::toHex) ?: paletteObj["bg"]!!.jsonPrimitive.content
                    val surfaceColor  = canonical?.surface?.let(::toHex) ?: paletteObj["surface"]!!.jsonPrimitive.content
                    val textColor     = canonical?.text?.let(::toHex) ?: paletteObj["text"]!!.jsonPrimitive.content
                    val textSec       = canonical?.textSecondary?.let(::toHex) ?: (paletteObj["text_secondary"] ?: paletteObj["textSecondary"])!!.jsonPrimitive.content
                    val borderColor   = canonical?.border?.let(::toHex) ?: paletteObj["border"]!!.jsonPrimitive.content
                    val accentColor   = paletteObj["accent"]!!.jsonPrimitive.content
                    val accentAltColor = (paletteObj["accent_alt"] ?: paletteObj["accentAlt"])!!.jsonPrimitive.content

                    if (canonical != null) {
                        println("[AIA-PALETTE] Enforcing canonical palette for seed=$seed: bg=${toHex(canonical.background)}")
                    }

                    // ── Theme mode ─────────────────────────────────────────
                    // Resolve theme_mode against the background and the seed.
                    val resolvedMode = resolveMode(themeMode, bgColor, seed)

                    // ── Light background ───────────────────────────────────
                    // In light mode, a background with luminance below 0.6 is replaced
                    // by the seed's background, or by a warm light default.
                    val safeBg = if (resolvedMode == "light" && hexLuminance(bgColor) < 0.60) {
                        // In light mode, a background below 0.6 luminance is replaced by the
                        // seed's canonical background, or by the default when the seed has none.
                        val canonicalLight = canonicalBackgrounds[seed]
                        canonicalLight ?: "#FAF8F4"  // default warm light
                    } else {
                        bgColor
                    }

                    // Keep the text colors readable against the final background.
                    val safeText = pickReadableColor(safeBg, textColor)
                    // Text colours are checked against the final background, so replacing a dark
                    // background can also swap light text for dark.
                    val safeTextSec = pickReadableColor(safeBg, textSec)

                    CustomPalette(
                        bg = safeBg,
                        surface = surfaceColor,
                        text = safeText,
                        textSecondary = safeTextSec,
                        accent = accentColor,
                        accentAlt = accentAltColor,
                        border = borderColor,
                        seedTheme = seed,
                        backdrop = backdrop,
                        slideDesigns = slideDesigns,
                        fontDisplay = displayFont,
                        fontBody = bodyFont,
                        fontMono = fontMono,
                        themeMode = resolvedMode,
                    )
                } catch (e: Exception) {
                    null
                }
            }

            /**
             * Maps the same four names as the object's card-style parser, accepting hyphens or
             * underscores in any case; other values give null.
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
                // Unlike ensureContrast, this checks the ratio in either direction. On failure it
                // replaces the colour with one of two fixed text colours, chosen by whether the
                // background luminance is below 0.5.
                val bgLum = relativeLuminance(parseHex(bg) ?: return candidate)
                val cLum  = relativeLuminance(parseHex(candidate) ?: return candidate)
                val ratio = (maxOf(bgLum, cLum) + 0.05) / (minOf(bgLum, cLum) + 0.05)
                if (ratio >= 4.5) return candidate

                // Pick text color based on background brightness
                return if (bgLum < 0.5) "#e4e6ec" else "#1c1a17"
            }

            /** Compute WCAG relative luminance from a hex string for contrast checks. */
            private fun hexLuminance(hex: String): Double {
                // Malformed input returns 0.5, so in light mode parsePalette replaces such a
                // background, since 0.5 is below the 0.6 threshold.
                val clean = hex.trimStart('#')
                if (clean.length != 6) return 0.5
                return try {
                    val r = clean.substring(0, 2).toInt(16)
                    val g = clean.substring(2, 4).toInt(16)
                    val b = clean.substring(4, 6).toInt(16)
                    0.2126 * linearizeChannel(r / 255.0) + 0.7152 * linearizeChannel(g / 255.0) + 0.0722 * linearizeChannel(b / 255.0)
                } catch (e: Exception) { 0.5 }
            }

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
                // The order matters. A dark seed returns dark even for a light background;
                // otherwise a background below 0.3 luminance returns light whatever was requested.
                // For example, #222222 (luminance about 0.016) with mode dark and seed paper gives
                // light.
                if (darkThemes.contains(seed)) {
                    println("[AIA-PALETTE] seed=$seed is a dark theme \u2014 keeping mode=dark")
                    return "dark"
                }
                val luminance = hexLuminance(bg)
                if (luminance < 0.3) {
                    val formatted = String.format("%.2f", luminance)
                    println("[AIA-PALETTE] bg=$bg luminance=$formatted too dark \u2014 forcing light (dark requires explicit user opt-in)")
                    return "light"
                }
                return mode
            }


            /**
             * Decodes a 0..1 sRGB channel: linear below 0.03928 and a 2.4 power curve above.
             */
            private fun linearizeChannel(c: Double): Double =
                if (c <= 0.03928) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4)
        }

        /**
         * Converts the hex strings to a SlideTheme. parseHexColor throws on strings shorter than
         * six digits, and an unknown backdrop name becomes GRADIENT.
         */
        fun toResolved(): SlideTheme = SlideTheme(
            background = parseHexColor(bg),
            surface = parseHexColor(surface),
            text = parseHexColor(text),
            textSecondary = parseHexColor(textSecondary),
            accent = parseHexColor(accent),
            accentAlt = parseHexColor(accentAlt),
            border = parseHexColor(border),
            backdrop = SlideBackdrop.parse(backdrop)
        )

        /** Generate CSS custom properties for a :root override */
        fun toCssVariables(): String = buildString {
            // Emits the --aiad-* variables under a selector list that includes
            // [data-theme="custom"], which is the rule extractCustomPalette looks for first.
            appendLine(":root, [data-theme=\"custom\"] {")
            appendLine("  --aiad-bg: $bg;")
            appendLine("  --aiad-surface: $surface;")
            appendLine("  --aiad-text: $text;")
            appendLine("  --aiad-text-secondary: $textSecondary;")
            // Both accent colours go through ensureContrast against bg, so a light accent is
            // darkened in steps of 0.9 until it reaches a 4.8 ratio or the step limit.
            appendLine("  --aiad-accent: ${ensureContrast(accent, bg)};")
            appendLine("  --aiad-accent-alt: ${ensureContrast(accentAlt, bg)};")
            // The on-accent colour is picked from the raw accent, not from the darkened value
            // written above.
            appendLine("  --aiad-on-accent: ${contrastingText(accent)};")
            appendLine("  --aiad-border: $border;")
            appendLine("  --aiad-success: #34D399;")
            appendLine("  --aiad-warning: #FBBF24;")
            appendLine("  --aiad-danger: #F87171;")
            // The backdrop is written as given; SlideBackdrop.parse maps it when the page is read
            // back, and unknown names become GRADIENT.
            appendLine("  --aiad-backdrop: $backdrop;")
            // Font variables are written only when set, so blank fonts leave no empty
            // declarations.
            if (fontDisplay.isNotBlank()) appendLine("  --aiad-font-display: $fontDisplay;")
            if (fontBody.isNotBlank()) appendLine("  --aiad-font-body: $fontBody;")
            if (fontMono.isNotBlank()) appendLine("  --aiad-font-mono: $fontMono;")
            appendLine("  --aiad-type-hero: 2.9rem;")
            appendLine("  --aiad-type-display: 2rem;")
            appendLine("  --aiad-type-headline: 1.8rem;")
            appendLine("  --aiad-type-title: 1.3rem;")
            appendLine("  --aiad-type-body: 1.1rem;")
            appendLine("  --aiad-type-caption: 0.9rem;")
            appendLine("  --aiad-type-overline: 0.75rem;")
            append("}")
        }
    }


    /**
     * Backdrop styles painted by applyBackdrop, where each name selects a fixed mix of background
     * fill and translucent shapes.
     */
    enum class SlideBackdrop {
        CLEAN,
        GRADIENT,
        MESH,
        CORNER_GLOW,
        ACCENT_EDGE,
        /**
         * Painted with the same diagonal pattern fill as GRID_ACCENT and NOISE.
         */
        DOTS,
        WAVE,
        /**
         * Painted as a 0-degree linear gradient plus one circle.
         */
        RADIAL,
        SPLIT,
        GLASS,
        AURORA,
        HORIZON,
        SPOTLIGHT,
        BURST,
        DIAGONAL_STRIPE,
        GEOMETRIC,
        /**
         * The shared pattern fill plus a 4-point accent bar at the left edge.
         */
        GRID_ACCENT,
        PRISM,
        RINGS,
        NOISE;

        companion object {
            /**
             * Matching ignores case and also accepts hyphens in place of underscores, so
             * "corner-glow" gives CORNER_GLOW. Null, empty or unknown input falls back to
             * GRADIENT, the same default SlideTheme uses.
             */
            fun parse(value: String?): SlideBackdrop =
                entries.find { it.name.equals(value, ignoreCase = true) }
                    ?: entries.find { it.name.replace("_", "-").equals(value, ignoreCase = true) }
                    ?: GRADIENT
        }
    }
}
