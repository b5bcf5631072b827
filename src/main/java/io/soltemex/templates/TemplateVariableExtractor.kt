/*
 * Scans Office documents for double-brace placeholders and returns their names. extract checks
 * that the file exists and picks a POI reader by plugin name. Each reader walks its document's
 * text containers and passes every text piece through extractFromText, collecting matches in a
 * local list. extract then drops duplicates, keeping first-seen order.
 */
package io.soltemex.templates

import java.io.File

import org.apache.poi.ss.usermodel.Row
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.apache.poi.xslf.usermodel.XSLFTable
import org.apache.poi.xslf.usermodel.XSLFTextShape
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.poi.xwpf.usermodel.XWPFDocument

/**
 * 문서 포맷별 `{{ var }}` 변수 추출기. Apache POI 기반.
 * DOCX / XLSX / PPTX 의 텍스트에서 placeholder 를 스캔.
 */
object TemplateVariableExtractor {

    /**
     * Group 1 must start with a character that is neither whitespace nor a closing brace, so "{{
     * }}" yields nothing, and the lazy body plus trailing \s* strip padding: "{{  user name }}"
     * gives "user name".
     */
    private val VAR_RE = Regex("""\{\{\s*([^}\s][^}]*?)\s*\}\}""")

    fun extract(file: File, plugin: String): List<String> {
        require(file.exists()) { "File not found: ${file.absolutePath}" }
        // Matching ignores case, so "Word" works; an unrecognised plugin returns an empty list
        // without opening the file.
        val vars = when (plugin.lowercase()) {
            "word" -> extractFromDocx(file)
            "powerpoint" -> extractFromPptx(file)
            "spreadsheet" -> extractFromXlsx(file)
            else -> emptyList()
        }
        return vars.distinct()
    }

    fun extractFromText(text: String): List<String> =
        VAR_RE.findAll(text).map { it.groupValues[1].trim() }.toList()

    // ── DOCX (XWPF) ──

    private fun extractFromDocx(file: File): List<String> {
        val vars = mutableListOf<String>()
        file.inputStream().use { fis ->
            XWPFDocument(fis).use { doc ->
                doc.paragraphs.forEach { vars.addAll(extractFromText(it.text)) }
                // Table cells are read after all body paragraphs, so names found only in tables
                // come later in the result.
                doc.tables.forEach { table ->
                    table.rows.forEach { row ->
                        row.tableCells.forEach { cell ->
                            cell.paragraphs.forEach { vars.addAll(extractFromText(it.text)) }
                        }
                    }
                }
            }
        }
        return vars
    }

    // ── PPTX (XSLF) ──

    private fun extractFromPptx(file: File): List<String> {
        // Only text shapes and tables placed directly on a slide are scanned; other shape kinds
        // fall through the when.
        val vars = mutableListOf<String>()
        file.inputStream().use { fis ->
            XMLSlideShow(fis).use { show ->
                show.slides.forEach { slide ->
                    slide.shapes.forEach { shape ->
                        when (shape) {
                            is XSLFTextShape -> vars.addAll(extractFromText(shape.text))
                            is XSLFTable -> shape.rows.forEach { row ->
                                row.cells.forEach { cell ->
                                    vars.addAll(extractFromText(cell.text))
                                }
                            }
                        }
                    }
                }
            }
        }
        return vars
    }

    // ── XLSX ──

    private fun extractFromXlsx(file: File): List<String> {
        val vars = mutableListOf<String>()
        file.inputStream().use { fis ->
            XSSFWorkbook(fis).use { wb ->
                for (i in 0 until wb.numberOfSheets) {
                    val sheet = wb.getSheetAt(i)
                    // Reading a non-text cell, such as a numeric one, as a string can throw;
                    // runCatching turns that into null, so the cell is skipped instead of failing
                    // the whole scan.
                    sheet.forEach { row: Row ->
                        row.forEach { cell ->
                            runCatching { cell.stringCellValue }
                                .getOrNull()
                                ?.let { vars.addAll(extractFromText(it)) }
                        }
                    }
                }
            }
        }
        return vars
    }
}
