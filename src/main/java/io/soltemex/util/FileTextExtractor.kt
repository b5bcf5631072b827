package io.soltemex.util

import java.io.File
import java.io.FileInputStream

import kr.dogfoot.hwplib.reader.HWPReader
import kr.dogfoot.hwplib.tool.textextractor.TextExtractMethod
import kr.dogfoot.hwplib.tool.textextractor.TextExtractor
import kr.dogfoot.hwpxlib.reader.HWPXReader
import kr.dogfoot.hwpxlib.tool.textextractor.TextMarks

import nl.siegmann.epublib.epub.EpubReader

import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.apache.poi.xslf.usermodel.XSLFTextShape
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.poi.xwpf.usermodel.XWPFDocument

/**
 * Local text extraction from files (no LLM dependency).
 *
 * Supported formats:
 * - PDF (.pdf)    → Apache PDFBox
 * - DOCX (.docx)  → Apache POI
 * - XLSX (.xlsx)  → Apache POI
 * - PPTX (.pptx)  → Apache POI
 * - HWP (.hwp)    → HWPLib (KR)
 * - HWPX (.hwpx)  → HwpxLib (KR)
 * - EPUB (.epub)  → epublib
 * - Text files    → direct read (.txt, .md, .csv, .json, .xml, .yaml, .yml, .log, .html, etc.)
 */
object FileTextExtractor {

    /** Extract text from a file on disk. */
    fun extract(file: File): String {
        // The extension is the text after the last dot, so "report.PDF" becomes "pdf". A name
        // without a dot gives "", which falls through to the unsupported branch.
        val ext = file.extension.lowercase()
        // Format extractors return a failure message as the text instead of throwing. The
        // plain-text branch has no such wrapper, so read errors propagate.
        return when {
            ext == "pdf" -> extractPdf(file)
            ext == "docx" -> extractDocx(file)
            ext == "xlsx" -> extractXlsx(file)
            ext == "pptx" -> extractPptx(file)
            ext == "hwp" -> extractHwp(file)
            ext == "hwpx" -> extractHwpx(file)
            ext == "epub" -> extractEpub(file)
            ext in TEXT_EXTENSIONS -> file.readText(Charsets.UTF_8)
            else -> "Unsupported file type: $ext"
        }
    }

    /** Extract text from raw bytes (creates a temp file internally). */
    fun extract(bytes: ByteArray, fileName: String): String {
        val ext = fileName.substringAfterLast('.', "").lowercase()
        // The temp file keeps the caller's extension so that extract(file) dispatches on the same
        // format. For example, "a.DOCX" becomes a ".docx" suffix.
        val tempFile = File.createTempFile("extract-", ".$ext")
        return try {
            tempFile.writeBytes(bytes)
            extract(tempFile)
        } finally {
            // This runs even when extraction throws, so the temp file never outlives the call.
            tempFile.delete()
        }
    }

    // ─────────────────────────────────────────────────────────────
    // Format-specific extractors (all local, no LLM)
    // ─────────────────────────────────────────────────────────────

    private fun extractPdf(file: File): String {
        return try {
            val document = Loader.loadPDF(file)
            val stripper = PDFTextStripper()
            val text = stripper.getText(document)
            document.close()
            text
        } catch (e: Exception) {
            "PDF extraction failed: ${e.message}"
        }
    }

    private fun extractDocx(file: File): String {
        return try {
            val stream = FileInputStream(file)
            val doc = XWPFDocument(stream)
            val sb = StringBuilder()

            for (paragraph in doc.paragraphs) {
                sb.appendLine(paragraph.text)
            }

            // Tables are appended after all paragraphs, so table text does not appear at its
            // position in the document.
            for (table in doc.tables) {
                for (row in table.rows) {
                    val cells = row.tableCells.map { it.text }
                    sb.appendLine(cells.joinToString("\t"))
                }
            }

            doc.close()
            sb.toString()
        } catch (e: Exception) {
            "DOCX extraction failed: ${e.message}"
        }
    }

    private fun extractXlsx(file: File): String {
        return try {
            val stream = FileInputStream(file)
            val workbook = XSSFWorkbook(stream)
            val sb = StringBuilder()

            for (sheet in workbook) {
                sb.appendLine("=== Sheet: ${sheet.sheetName} ===")
                for (row in sheet) {
                    // lastCellNum is one past the last cell index, or -1 for an empty row, which
                    // gives an empty range. Missing cells become "" to keep columns aligned, so
                    // cells at 0 and 2 give "a\t\tc".
                    val cells = (0 until row.lastCellNum).map { i ->
                        row.getCell(i)?.toString() ?: ""
                    }
                    sb.appendLine(cells.joinToString("\t"))
                }
                sb.appendLine()
            }

            workbook.close()
            sb.toString()
        } catch (e: Exception) {
            "XLSX extraction failed: ${e.message}"
        }
    }

    private fun extractPptx(file: File): String {
        return try {
            val stream = FileInputStream(file)
            val pptx = XMLSlideShow(stream)
            val sb = StringBuilder()

            for ((idx, slide) in pptx.slides.withIndex()) {
                sb.appendLine("=== Slide ${idx + 1} ===")
                for (shape in slide.shapes) {
                    // Only plain text shapes are read. Pictures, tables and grouped shapes
                    // contribute nothing.
                    if (shape is XSLFTextShape) {
                        sb.appendLine(shape.text)
                    }
                }
                sb.appendLine()
            }

            pptx.close()
            sb.toString()
        } catch (e: Exception) {
            "PPTX extraction failed: ${e.message}"
        }
    }

    /** HWP (한글) — HWPLib text extraction (no LLM, local only). */
    private fun extractHwp(file: File): String {
        return try {
            val hwp = HWPReader.fromFile(file.absolutePath)
            TextExtractor.extract(hwp, TextExtractMethod.InsertControlTextBetweenParagraphText)
        } catch (e: Exception) {
            "HWP extraction failed: ${e.message}"
        }
    }

    /** HWPX (한글 OWPML) — hwpxlib text extraction (no LLM, local only). */
    private fun extractHwpx(file: File): String {
        return try {
            val hwpx = HWPXReader.fromFilepath(file.absolutePath)
            // These names are fully qualified because the simple names TextExtractor and
            // TextExtractMethod are already imported from hwplib.
            kr.dogfoot.hwpxlib.tool.textextractor.TextExtractor.extract(
                hwpx,
                kr.dogfoot.hwpxlib.tool.textextractor.TextExtractMethod.InsertControlTextBetweenParagraphText,
                true,
                TextMarks()
            )
        } catch (e: Exception) {
            "HWPX extraction failed: ${e.message}"
        }
    }

    /** EPUB — epublib spine walk + HTML strip (no LLM, local only). */
    private fun extractEpub(file: File): String {
        return try {
            val book = FileInputStream(file).use { EpubReader().readEpub(it) }
            val sb = StringBuilder()
            sb.appendLine("Title: ${book.title}")
            for (ref in book.spine.spineReferences) {
                // Every spine resource is decoded as UTF-8, whatever encoding it declares.
                val html = String(ref.resource.data, Charsets.UTF_8)
                // Tags become spaces so adjacent blocks don't merge, and whitespace runs then
                // collapse. For example, "<p>a</p><p>b</p>" becomes "a b". Entities such as &amp;
                // are left as written.
                val text = html.replace(Regex("<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim()
                if (text.isNotBlank()) sb.appendLine(text)
            }
            sb.toString()
        } catch (e: Exception) {
            "EPUB extraction failed: ${e.message}"
        }
    }

    // ─────────────────────────────────────────────────────────────
    // Constants
    // ─────────────────────────────────────────────────────────────

    /** File extensions that are read as plain text (UTF-8). */
    private val TEXT_EXTENSIONS = setOf(
        "txt", "md", "csv", "json", "xml", "yaml", "yml", "log",
        "html", "css", "js", "ts", "py", "kt", "java", "sql",
        "sh", "c", "cpp", "h", "go", "rs", "rb", "php", "swift",
        "r", "toml", "ini", "cfg", "conf"
    )
}
