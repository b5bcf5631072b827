package io.soltemex.governor.aia

import java.awt.geom.Rectangle2D
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.apache.poi.sl.usermodel.PictureData
import org.apache.poi.xslf.usermodel.XMLSlideShow

object AiaPptxConverter {

    enum class DecorLayout {
        TOP_STRIPE,
        LEFT_STRIPE,
        ACCENT_HEADER,
        BOTTOM_BAR
    }

    // Built-in palettes by theme name
    val palettes: Map<String, Palette> = mapOf(
        "paper" to Palette(parseHexColor("FAF8F4"), parseHexColor("FFFFFF"), parseHexColor("1A1A1A"), parseHexColor("555555"), parseHexColor("B35C2A"),
            parseHexColor("2A7B6F"), parseHexColor("E0DCD4"), SlideBackdrop.GRADIENT),
        "ivory" to Palette(parseHexColor("F5F0E8"), parseHexColor("FEFCF8"), parseHexColor("2C2418"), parseHexColor("7A6E5C"), parseHexColor("C87D3A"),
            parseHexColor("3A8A7A"), parseHexColor("DDD5C8"), SlideBackdrop.MESH),
        "frost" to Palette(parseHexColor("EFF3F8"), parseHexColor("FFFFFF"), parseHexColor("1A2332"), parseHexColor("5A6A7A"), parseHexColor("2E6ED9"),
            parseHexColor("1BA8A0"), parseHexColor("D4DEE8"), SlideBackdrop.CORNER_GLOW),
        "bloom" to Palette(parseHexColor("FDF6F8"), parseHexColor("FFFFFF"), parseHexColor("2A1F24"), parseHexColor("6B5560"), parseHexColor("D4588A"),
            parseHexColor("E89040"), parseHexColor("EEDDE4"), SlideBackdrop.GRADIENT),
        "sage" to Palette(parseHexColor("F0F4ED"), parseHexColor("FAFCF8"), parseHexColor("1A2818"), parseHexColor("5A6A52"), parseHexColor("3A8A5A"),
            parseHexColor("7AAA40"), parseHexColor("D4DEC8"), SlideBackdrop.MESH),
        "neon" to Palette(parseHexColor("F4F2F8"), parseHexColor("FFFFFF"), parseHexColor("1A1530"), parseHexColor("5E5478"), parseHexColor("7C3AED"),
            parseHexColor("06B6D4"), parseHexColor("DDD8E8"), SlideBackdrop.AURORA),
        "mono" to Palette(parseHexColor("F5F5F5"), parseHexColor("FFFFFF"), parseHexColor("1A1A1A"), parseHexColor("6B6B6B"), parseHexColor("333333"),
            parseHexColor("888888"), parseHexColor("E0E0E0"), SlideBackdrop.ACCENT_EDGE),
        "ocean" to Palette(parseHexColor("EDF4F8"), parseHexColor("FAFEFF"), parseHexColor("0D2137"), parseHexColor("4A6A82"), parseHexColor("0077B6"),
            parseHexColor("00B4D8"), parseHexColor("CCE0EC"), SlideBackdrop.WAVE),
        "ember" to Palette(parseHexColor("FBF5F0"), parseHexColor("FFFCFA"), parseHexColor("2C1810"), parseHexColor("7A5A48"), parseHexColor("D94F00"),
            parseHexColor("F5A623"), parseHexColor("E8DDD4"), SlideBackdrop.BURST),
        "lavender" to Palette(parseHexColor("F6F2FA"), parseHexColor("FEFCFF"), parseHexColor("221832"), parseHexColor("6A5A7E"), parseHexColor("9B59B6"),
            parseHexColor("E74C8B"), parseHexColor("E2D8EC"), SlideBackdrop.GLASS)
    )

    private const val SLIDE_WIDTH = 960.0
    private const val SLIDE_HEIGHT = 540.0
    private const val FONT_SANS = "Malgun Gothic"
    private const val FONT_SERIF = "Palatino Linotype"
    private const val MARGIN_X = 54.0
    private const val MARGIN_Y = 48.0

    // Box width in points.
    private const val CONTENT_WIDTH = 852.0  // 960 - 2 * 54

    // Capture each slide to PNG with slide_capture.py and rebuild a PPTX of full-slide images
    fun convertPptxFile(file: File): ByteArray {
        val tmpDir = Files.createTempDirectory("aiad-zero").toFile()
        try {
            // The script is copied out of the resources because python3 needs a real file path,
            // and a resource inside a jar has none.
            val scriptStream = AiaPptxConverter::class.java.getResourceAsStream("/scripts/slide_capture.py")
                ?: throw IllegalStateException("slide_capture.py not found in resources")
            val scriptFile = File(tmpDir, "slide_capture.py").apply { writeBytes(scriptStream.readBytes()) }

            val proc = ProcessBuilder("python3", scriptFile.absolutePath, file.absolutePath, tmpDir.absolutePath)
                .redirectErrorStream(true)
                .start()
            // Reads all output before waitFor so the child never stalls on a full pipe buffer;
            // with stderr merged, this text holds both log lines and the result.
            val resultJson = proc.inputStream.bufferedReader().readText()
            val exitCode = proc.waitFor()
            // The message carries the combined output so the script's own error text reaches the
            // caller.
            if (exitCode != 0) throw RuntimeException("slide_capture.py failed (exit=$exitCode): $resultJson")

            // Only the last non-blank line is parsed as the result JSON, so earlier lines printed
            // by the script are ignored.
            val result = Json.parseToJsonElement(resultJson.trim().lines().last()).jsonObject
            val pngPaths = result["slides"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
            // A missing or empty "slides" array is treated as a failure instead of returning an
            // empty deck.
            if (pngPaths.isEmpty()) throw RuntimeException("No slides captured")

            val ppt = XMLSlideShow()
            // 960 x 540 points gives a 16:9 page; each picture is anchored to cover it fully.
            ppt.pageSize = java.awt.Dimension(960, 540)
            for (pngPath in pngPaths) {
                val pd = ppt.addPicture(File(pngPath).readBytes(), PictureData.PictureType.PNG)
                val slide = ppt.createSlide()
                val pic = slide.createPicture(pd)
                pic.anchor = Rectangle2D.Double(0.0, 0.0, 960.0, 540.0)
            }
            val out = ByteArrayOutputStream()
            ppt.write(out)
            ppt.close()
            return out.toByteArray()
        } finally {
            // Removes the copied script and every captured PNG, even on failure, so the PNG bytes
            // must be read inside the loop above.
            tmpDir.deleteRecursively()
        }
    }

    // {class:"slide"}가 있으면 브라우저 렌더링, 없으면 2차 파서.
    // 브라우저 경로 실패 시 2차 파서로 폴백해서 무조건 산출물을 만든다.
    fun convertHtml(html: String, theme: String = "paper"): ByteArray {
        // A plain substring test, so any class starting with "slide" in double quotes takes the
        // browser path.
        if (html.contains("class=\"slide")) {
            // Any exception falls back to the second parser, and only the first line of the
            // message is logged.
            try { return renderHtmlSlides(html, theme) }
            catch (e: Exception) { println("[AIA-PPTX] 브라우저 변환 실패, 옛 변환으로: ${e.message?.lineSequence()?.firstOrNull()}") }
        }
        return convertHtml2(html, theme)
    }

    fun renderHtmlSlides(html: String, theme: String = "paper"): ByteArray {
        // 공용 추출기로 슬라이드별 스크린샷 + 텍스트/메모 수집
        val raw = ChartExtractor.extract(html, theme)
        val slidesData = Json.parseToJsonElement(raw.slidesJson).jsonArray

        val ppt = XMLSlideShow()
        ppt.pageSize = java.awt.Dimension(960, 540)
        val captures = raw.images

        captures.forEachIndexed { idx, png ->
            val slide = ppt.createSlide()
            val pd = ppt.addPicture(png, PictureData.PictureType.JPEG)
            val pic = slide.createPicture(pd)
            pic.anchor = Rectangle2D.Double(0.0, 0.0, 960.0, 540.0)

            // Slides without matching data keep only the full-slide image; the loop moves on to
            // the next capture.
            val sd = slidesData.getOrNull(idx)?.jsonObject ?: return@forEachIndexed
            sd["boxes"]?.jsonArray?.forEach { box -> addTextLines(slide, box.jsonObject) }

            // 발표자 노트 — PowerPoint 노트 영역에 보존
            val notes = sd["notes"]?.jsonPrimitive?.contentOrNull
            // Notes go into the first placeholder with a text body; any failure here is swallowed
            // so the slide is still produced.
            if (!notes.isNullOrBlank()) try {
                val notesSlide = ppt.getNotesSlide(slide)
                notesSlide.placeholders
                    .firstOrNull { it.textBody != null }
                    ?.apply { clearText(); setText(notes) }
            } catch (e: Exception) { /* 노트 첨부 실패는 치명적 아님 */ }
        }

        val out = ByteArrayOutputStream()
        ppt.write(out)
        ppt.close()
        return out.toByteArray()
    }

}
