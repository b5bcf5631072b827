/*
 * Opens a .docx with Apache POI and turns it into a map with the keys title, paragraphs and
 * tables. read walks the body paragraphs once, and tableToJson converts each table by treating its
 * first row as headers and the remaining rows as data.
 */
package io.soltemex.plugins.word

import java.io.File
import java.io.FileInputStream
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xwpf.usermodel.XWPFTable

/**
 * WordReader — .docx 파일 텍스트/테이블 추출기
 */
object WordReader {

    fun read(path: String, includeTables: Boolean = true): Map<String, JsonElement> {
        return FileInputStream(File(path)).use { fis ->
            val doc = XWPFDocument(fis)
            var title: String? = null
            val paragraphs = mutableListOf<String>()

            for (para in doc.paragraphs) {
                val text = para.text.trim()
                // Blank and whitespace-only paragraphs are skipped before the title check, so an
                // empty heading never becomes the title.
                if (text.isEmpty()) continue

                // Only the first match becomes the title, and later headings go to paragraphs. A
                // null style fails both checks. For example, styles Normal, Heading1 and Heading2
                // yield a paragraph, the title, then a paragraph.
                if (title == null && (para.style?.startsWith("Title") == true || para.style?.startsWith("Heading") == true)) {
                    title = text
                } else {
                    paragraphs.add(text)
                }
            }

            // When includeTables is false, the tables key is still present as an empty array.
            val tables = if (includeTables) {
                doc.tables.map { table ->
                    tableToJson(table)
                }
            } else emptyList()

            doc.close()

            buildMap {
                // When no paragraph has a Title or Heading style, the key holds JsonNull rather
                // than being left out.
                put("title", title?.let { JsonPrimitive(it) } ?: JsonNull)
                put("paragraphs", JsonArray(paragraphs.map { JsonPrimitive(it) }))
                put("tables", JsonArray(tables.toList()))
            }
        }
    }

    private fun tableToJson(table: XWPFTable): JsonObject {
        val rows = table.rows
        // A table with no rows returns empty headers and rows instead of failing at rows[0].
        if (rows.isEmpty()) return buildJsonObject {
            put("headers", JsonArray(emptyList()))
            put("rows", JsonArray(emptyList()))
        }

        val headerRow = rows[0]
        val headers = headerRow.tableCells.map { JsonPrimitive(it.text.trim()) }

        // Cell texts are trimmed. Rows keep their own cell counts and are not padded to the header
        // width.
        val dataRows = rows.drop(1).map { row ->
            JsonArray(row.tableCells.map { cell -> JsonPrimitive(cell.text.trim()) })
        }

        return buildJsonObject {
            put("headers", JsonArray(headers))
            put("rows", JsonArray(dataRows))
        }
    }
}
