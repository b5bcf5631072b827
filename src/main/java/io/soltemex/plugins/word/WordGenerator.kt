/*
 * Builds a .docx file with Apache POI from a JSON object holding a title, a subtitle and sections.
 * It appends paragraphs to one XWPFDocument strictly in the order they are rendered. generate adds
 * the title and subtitle, then hands each section to renderSection, which passes tables to
 * renderTable and images to renderImage; finally generate writes and closes the document. The
 * helpers share only the document and the font family and size passed down from generate. Missing
 * or null string keys are skipped, while arrays or objects of the wrong shape throw from the
 * kotlinx accessors.
 */
package io.soltemex.plugins.word

import io.soltemex.execution.PathResolver
import java.io.File
import java.io.FileOutputStream
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.apache.poi.util.Units
import org.apache.poi.xwpf.usermodel.ParagraphAlignment
import org.apache.poi.xwpf.usermodel.XWPFDocument

/**
 * Word 문서 생성기 (Apache POI)
 *
 * DSL document 객체 구조:
 * {
 *   "title": "제목",
 *   "subtitle": "부제목 (optional)",
 *   "sections": [
 *     {
 *       "heading": "섹션 제목 (optional)",
 *       "paragraphs": ["단락1", "단락2"],
 *       "bullets": ["항목1", "항목2"],
 *       "table": { "headers": [...], "rows": [[...]] },
 *       "image": { "path": "...", "caption": "...", "width": 480, "height": 320 },
 *       "images": [ { "path": "..." }, ... ]
 *     }
 *   ]
 * }
 */
object WordGenerator {

    /**
     * Overwrites any existing file at path. fontSize applies to body text, tables and image
     * notices, while the title, subtitle and headings use fixed sizes. The whole document is built
     * in memory, so nothing reaches disk until every section has rendered.
     */
    fun generate(path: String, document: JsonObject, fontFamily: String = "Malgun Gothic", fontSize: Int = 11) {
        val doc = XWPFDocument()

        // Title
        document["title"]?.jsonPrimitive?.contentOrNull?.let { titleText ->
            val title = doc.createParagraph()
            title.alignment = ParagraphAlignment.CENTER
            title.style = "Title"
            val run = title.createRun()
            run.setText(titleText)
            run.isBold = true
            run.fontSize = 20
            run.fontFamily = fontFamily
        }

        // Subtitle
        document["subtitle"]?.jsonPrimitive?.contentOrNull?.let { subText ->
            val sub = doc.createParagraph()
            sub.alignment = ParagraphAlignment.CENTER
            val run = sub.createRun()
            run.setText(subText)
            run.fontSize = 12
            run.fontFamily = fontFamily
            run.setColor("666666")
        }

        // Sections (includes images and tables inside sections)
        val sections = document["sections"]?.jsonArray ?: JsonArray(emptyList())
        for (sectionElement in sections) {
            val section = sectionElement.jsonObject
            renderSection(doc, section, fontFamily, fontSize)
        }

        // Write
        FileOutputStream(File(path)).use { fos ->
            doc.write(fos)
        }
        // Runs only after the stream has been written and closed; the document must not be used
        // after this.
        doc.close()
    }

    /**
     * Emits the heading, paragraphs, bullets, table, single image and images array in this fixed
     * order, whatever the key order in the JSON.
     */
    private fun renderSection(
        doc: XWPFDocument,
        section: JsonObject,
        fontFamily: String,
        fontSize: Int
    ) {
        // Section heading
        section["heading"]?.jsonPrimitive?.contentOrNull?.let { heading ->
            val p = doc.createParagraph()
            p.style = "Heading1"
            val run = p.createRun()
            run.setText(heading)
            run.isBold = true
            run.fontSize = 14
            run.fontFamily = fontFamily
            // Spacing is in twentieths of a point, so 240 and 120 give 12pt before and 6pt after
            // the heading.
            p.spacingBefore = 240
            p.spacingAfter = 120
        }

        // Paragraphs
        section["paragraphs"]?.jsonArray?.forEach { paraElement ->
            val paraText = paraElement.jsonPrimitive.contentOrNull ?: return@forEach
            val p = doc.createParagraph()
            val run = p.createRun()
            run.setText(paraText)
            run.fontSize = fontSize
            run.fontFamily = fontFamily
        }

        // Bullets
        section["bullets"]?.jsonArray?.forEach { bulletElement ->
            val bulletText = bulletElement.jsonPrimitive.contentOrNull ?: return@forEach
            val p = doc.createParagraph()
            p.style = "ListBullet"
            val run = p.createRun()
            // The bullet glyph is part of the run text itself, so the marker shows even if the
            // style adds no list marker.
            run.setText("• $bulletText")
            run.fontSize = fontSize
            run.fontFamily = fontFamily
        }

        // Table
        section["table"]?.jsonObject?.let { tableObj ->
            renderTable(doc, tableObj, fontFamily, fontSize)
        }

        // Single image
        section["image"]?.jsonObject?.let { imgObj ->
            renderImage(doc, imgObj, fontFamily, fontSize)
        }

        // Multiple images (array)
        section["images"]?.jsonArray?.forEach { imgEl ->
            val obj = imgEl as? JsonObject ?: return@forEach
            renderImage(doc, obj, fontFamily, fontSize)
        }
    }

    /**
     * Adds one centred picture paragraph and an optional caption, or a red notice paragraph if the
     * file is missing or cannot be embedded. An entry without a path adds nothing.
     */
    private fun renderImage(
        doc: XWPFDocument,
        imageObj: JsonObject,
        fontFamily: String,
        fontSize: Int
    ) {
        val rawPath = imageObj["path"]?.jsonPrimitive?.contentOrNull ?: return
        val path = PathResolver.resolve(rawPath)
        val file = File(path)

        // The notice shows the resolved path rather than the raw one from the JSON.
        if (!file.exists() || !file.isFile) {
            val p = doc.createParagraph()
            p.alignment = ParagraphAlignment.CENTER
            val run = p.createRun()
            run.setText("[이미지 누락: $path]")
            run.fontSize = fontSize - 1
            run.fontFamily = fontFamily
            run.setColor("CC0000")
            return
        }

        // Sizes are in pixels, and missing or non-integer values fall back to 480 by 320. The
        // picture is scaled to that box whatever its real aspect ratio.
        val widthPx  = imageObj["width"]?.jsonPrimitive?.intOrNull  ?: 480
        val heightPx = imageObj["height"]?.jsonPrimitive?.intOrNull ?: 320

        // Determine image type from extension
        val pictureType = when (file.extension.lowercase()) {
            "png"  -> XWPFDocument.PICTURE_TYPE_PNG
            "jpg", "jpeg" -> XWPFDocument.PICTURE_TYPE_JPEG
            "gif"  -> XWPFDocument.PICTURE_TYPE_GIF
            "bmp"  -> XWPFDocument.PICTURE_TYPE_BMP
            "tif", "tiff" -> XWPFDocument.PICTURE_TYPE_TIFF
            else   -> XWPFDocument.PICTURE_TYPE_PNG
        }

        // The picture type above follows the file extension only, and unknown extensions are
        // declared as PNG. The paragraph is created before the try so that a failure message lands
        // in the same centred spot.
        val p = doc.createParagraph()
        p.alignment = ParagraphAlignment.CENTER
        val run = p.createRun()

        // pixelToEMU multiplies by 9525, so 480 px becomes 4,572,000 EMU. On failure the error
        // text goes into the run already created, and the caption is not added.
        try {
            file.inputStream().use { stream ->
                run.addPicture(stream, pictureType, file.name,
                    Units.pixelToEMU(widthPx),
                    Units.pixelToEMU(heightPx)
                )
            }
        } catch (e: Exception) {
            run.setText("[이미지 삽입 실패: ${e.message}]")
            run.setColor("CC0000")
            run.fontSize = fontSize - 1
            run.fontFamily = fontFamily
            return
        }

        // Caption (optional)
        imageObj["caption"]?.jsonPrimitive?.contentOrNull?.let { caption ->
            val capPara = doc.createParagraph()
            capPara.alignment = ParagraphAlignment.CENTER
            val capRun = capPara.createRun()
            capRun.setText(caption)
            capRun.isItalic = true
            capRun.fontSize = fontSize - 1
            capRun.fontFamily = fontFamily
            capRun.setColor("666666")
        }
    }

    /**
     * Builds a grid with an optional header row followed by the data rows. Every header and cell
     * must be a JSON primitive, and JSON null is written as the text null.
     */
    private fun renderTable(
        doc: XWPFDocument,
        tableObj: JsonObject,
        fontFamily: String,
        fontSize: Int
    ) {
        val headers = tableObj["headers"]?.jsonArray?.map {
            it.jsonPrimitive.content
        } ?: emptyList()

        val rows = tableObj["rows"]?.jsonArray?.map { rowElement ->
            rowElement.jsonArray.map { cell -> cell.jsonPrimitive.content }
        } ?: emptyList()

        if (headers.isEmpty() && rows.isEmpty()) return

        // With no headers, the column count comes from the first row. For example, rows
        // [[a,b],[c,d,e]] give 2 columns, and the extra value e is dropped below.
        val colCount = if (headers.isNotEmpty()) headers.size else rows.firstOrNull()?.size ?: return
        // Three headers and two rows give createTable(3, 3).
        val rowCount = (if (headers.isNotEmpty()) 1 else 0) + rows.size

        val table = doc.createTable(rowCount, colCount)
        table.setWidth("100%")

        // Shared by the header and data loops, so data starts at row 1 when a header exists and at
        // row 0 otherwise.
        var rowIdx = 0

        // Header row
        if (headers.isNotEmpty()) {
            val hRow = table.getRow(rowIdx++)
            headers.forEachIndexed { ci, h ->
                val cell = hRow.getCell(ci)
                cell.setText("")
                // Text goes into a new run on the cell's first paragraph so that bold, size and
                // font can be set on it.
                val para = cell.paragraphs.first()
                para.alignment = ParagraphAlignment.CENTER
                val run = para.createRun()
                run.setText(h)
                run.isBold = true
                run.fontSize = fontSize
                run.fontFamily = fontFamily
                // Header cell background
                cell.setColor("D9E1F2")
            }
        }

        // Data rows
        rows.forEach { rowValues ->
            val tRow = table.getRow(rowIdx++)
            // Values beyond colCount are ignored, and shorter rows leave their trailing cells
            // empty.
            rowValues.forEachIndexed { ci, v ->
                if (ci < colCount) {
                    val cell = tRow.getCell(ci)
                    cell.setText("")
                    val para = cell.paragraphs.first()
                    val run  = para.createRun()
                    run.setText(v)
                    run.fontSize = fontSize
                    run.fontFamily = fontFamily
                }
            }
        }

        // Spacing after table
        doc.createParagraph()
    }
}
