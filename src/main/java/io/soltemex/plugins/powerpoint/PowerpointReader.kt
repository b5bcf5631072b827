/*
 * Turns a .pptx file into JSON-ready data. read opens the file with Apache POI, converts each
 * slide in order through slideToJson, and returns the slide count plus the list of slide objects.
 * slideToJson sorts each top-level shape into a title, loose text or a table. It hands tables to
 * tableToJson, which splits the first row off as headers.
 */
package io.soltemex.plugins.powerpoint

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.apache.poi.xslf.usermodel.XSLFSlide
import org.apache.poi.xslf.usermodel.XSLFTable
import org.apache.poi.xslf.usermodel.XSLFTextShape
import java.io.File
import java.io.FileInputStream

/**
 * Powerpoint Reader — .pptx 파일을 슬라이드별 텍스트 JSON 으로 추출.
 */
object PowerpointReader {

    fun read(path: String): Map<String, JsonElement> {
        FileInputStream(File(path)).use { fis ->
            val pptx = XMLSlideShow(fis)
            val slides = pptx.slides

            // Indexes are 1-based, so the third slide gets index 3.
            val slideJsonList = slides.mapIndexed { idx, slide ->
                slideToJson(slide, idx + 1)
            }

            pptx.close()

            return mapOf(
                "slide_count" to JsonPrimitive(slides.size),
                "slides" to JsonArray(slideJsonList),
            )
        }
    }

    private fun slideToJson(slide: XSLFSlide, index: Int): JsonObject {
        val texts = mutableListOf<String>()
        val tables = mutableListOf<JsonObject>()
        var title: String? = null

        slide.shapes.forEach { shape ->
            when (shape) {
                is XSLFTextShape -> {
                    val text = shape.text?.trim() ?: ""
                    if (text.isNotEmpty()) {
                        // The first non-empty placeholder becomes the title, whatever kind of
                        // placeholder it is. Later placeholders and all non-placeholder text go to
                        // texts, and blank shapes are dropped.
                        if (title == null && shape.isPlaceholder) {
                            title = text
                        } else {
                            texts.add(text)
                        }
                    }
                }
                is XSLFTable -> {
                    tables.add(tableToJson(shape))
                }
                else -> {}
            }
        }

        return buildJsonObject {
            put("index", JsonPrimitive(index))
            put("title", title?.let { JsonPrimitive(it) } ?: JsonNull)
            put("text", JsonArray(texts.map { JsonPrimitive(it) }))
            put("tables", JsonArray(tables))
        }
    }

    private fun tableToJson(table: XSLFTable): JsonObject {
        val rows = table.rows
        // A table with no rows yields empty headers and rows arrays instead of failing on rows[0].
        if (rows.isEmpty()) return buildJsonObject {
            put("headers", JsonArray(emptyList()))
            put("rows", JsonArray(emptyList()))
        }

        val headers = rows[0].cells.map { JsonPrimitive(it.text.trim()) }
        // Every row after the first becomes a data row, so a three-row table gives one header list
        // and two rows. Cell text is trimmed, and each row keeps its own cell count.
        val dataRows = rows.drop(1).map { row ->
            JsonArray(row.cells.map { JsonPrimitive(it.text.trim()) })
        }

        return buildJsonObject {
            put("headers", JsonArray(headers))
            put("rows", JsonArray(dataRows))
        }
    }
}
