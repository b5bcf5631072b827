/*
 * Runs the word and spreadsheet plug-ins directly through their executors, without the server.
 * Each test builds a PluginStep for one action with string parameters and executes it in a fresh
 * ExecutionContext. It then reads the written file back with Apache POI, or compares the rows in
 * the result's JSON output. All files of an instance go to one temporary directory.
 */
package io.soltemex.documents

import io.soltemex.execution.ErrorCategory
import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.plugin.PluginRegistry
import kotlinx.coroutines.runBlocking
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.poi.xwpf.usermodel.XWPFDocument
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class DocumentPluginsTest {

    /**
     * A new registry; the tests expect the `word` and `spreadsheet` plug-ins to be found in it by
     * id.
     */
    private val registry = PluginRegistry()
    private val dir: File = Files.createTempDirectory("soltemex-doc-plugins").toFile()

    /**
     * Blocks on the suspending executor; an id that is not registered fails the test with `error`
     * before any step runs.
     */
    private fun run(pluginId: String, action: String, params: Map<String, String>): ExecutionResult = runBlocking {
        val plugin = registry.get(pluginId) ?: error("plug-in $pluginId not registered")
        plugin.executor.execute(ExecutionStep.PluginStep("s1", pluginId, action, params), ExecutionContext())
    }

    @Test
    fun `word plug-in writes a document that POI reads back`() {
        val out = File(dir, "report.docx")
        // A document object: a title and sections, each with a heading, paragraphs and an optional
        // table of headers and rows.
        val document = """{"title":"Quarterly Report","sections":[{"heading":"Sales","paragraphs":["Sales rose by 12 percent."],
            "table":{"headers":["Region","Sales"],"rows":[["North","1200"]]}}]}"""
        val result = run("word", "generate", mapOf("path" to out.path, "document" to document))
        assertIs<ExecutionResult.Success>(result, result.toString())
        XWPFDocument(out.inputStream()).use { doc ->
            val text = doc.paragraphs.joinToString("\n") { it.text }
            assertTrue("Quarterly Report" in text && "Sales" in text && "Sales rose by 12 percent." in text, text)
            // Row 1 is the first data row because row 0 holds the headers.
            assertEquals("North", doc.tables.single().getRow(1).getCell(0).text)
        }

        // A document given as a JSON array is its sections.
        val sections = File(dir, "sections.docx")
        // An array at the top level is read as the section list, with no title.
        val array = """[{"heading":"Outlook","paragraphs":["Costs fall next year."]}]"""
        assertIs<ExecutionResult.Success>(run("word", "generate", mapOf("path" to sections.path, "document" to array)))
        XWPFDocument(sections.inputStream()).use { doc ->
            val text = doc.paragraphs.joinToString("\n") { it.text }
            assertTrue("Outlook" in text && "Costs fall next year." in text, text)
        }
    }

    @Test
    fun `word plug-in refuses to write outside its base directories`() {
        // `/proc` is expected to lie outside the plug-in's base directories, so the call fails
        // with PERMISSION_DENIED instead of writing.
        val result = run("word", "generate", mapOf("path" to "/proc/soltemex-report.docx", "document" to """{"title":"x"}"""))
        assertIs<ExecutionResult.Failure>(result)
        assertEquals(ErrorCategory.PERMISSION_DENIED, result.error.category)
    }

    @Test
    fun `spreadsheet plug-in fills cells of a workbook and evaluates its formulas`() {
        val src = File(dir, "in.xlsx")
        // The source workbook has a sheet `Budget` with `Total` in A1; the plug-in writes the
        // filled copy to a separate output path.
        XSSFWorkbook().use { wb -> wb.createSheet("Budget").createRow(0).createCell(0).setCellValue("Total"); src.outputStream().use { wb.write(it) } }
        val out = File(dir, "out.xlsx")
        // B2 = 40 and B3 = 2; B4 gets the formula `=B2+B3`; the `label` entry puts `done` in the
        // cell to the right of the cell holding `Total`.
        val cells = """[{"cell":"B2","value":40},{"cell":"B3","value":2},{"cell":"B4","formula":"=B2+B3"},{"label":"Total","value":"done"}]"""
        val result = run("spreadsheet", "fill_cells", mapOf("path" to src.path, "output_path" to out.path, "cells" to cells))
        assertIs<ExecutionResult.Success>(result, result.toString())
        XSSFWorkbook(out.inputStream()).use { wb ->
            val sheet = wb.getSheet("Budget")
            // Row 3, cell 1 is B4; a cached value of 42.0 (40 + 2) shows the formulas were
            // evaluated before saving.
            assertEquals(42.0, sheet.getRow(3).getCell(1).numericCellValue)
            // Row 0, cell 1 is B1, next to `Total` in A1.
            assertEquals("done", sheet.getRow(0).getCell(1).stringCellValue)
        }
    }

    @Test
    fun `spreadsheet plug-in queries a csv it wrote by its first column`() {
        val csv = File(dir, "people.csv").path
        val data = """[{"name":"ada","born":"1815"},{"name":"grace","born":"1906"}]"""
        assertIs<ExecutionResult.Success>(run("spreadsheet", "write_csv", mapOf("path" to csv, "data" to data)))
        // The filter keeps rows whose `name` is `grace`, and `fields` cuts each row down to the
        // `name` column.
        val result = run("spreadsheet", "query_csv", mapOf("path" to csv, "filter" to """{"name":"grace"}""", "fields" to "name"))
        assertIs<ExecutionResult.Success>(result, result.toString())
        assertEquals("""[{"name":"grace"}]""", result.output.json["rows"].toString())
    }

    @Test
    fun `spreadsheet plug-in reads every row of a csv without a header`() {
        val csv = File(dir, "plain.csv").path
        val data = """[{"name":"ada","born":"1815"},{"name":"grace","born":"1906"}]"""
        // Without a header line, `read_csv` with `has_header` false names columns by position
        // (`col0`, `col1`) and keeps both data rows.
        assertIs<ExecutionResult.Success>(run("spreadsheet", "write_csv", mapOf("path" to csv, "data" to data, "write_header" to "false")))
        val result = run("spreadsheet", "read_csv", mapOf("path" to csv, "has_header" to "false"))
        assertIs<ExecutionResult.Success>(result, result.toString())
        assertEquals("""[{"col0":"ada","col1":"1815"},{"col0":"grace","col1":"1906"}]""", result.output.json["rows"].toString())
    }

    @Test
    fun `spreadsheet plug-in sorts a csv query by a text column`() {
        val csv = File(dir, "names.csv").path
        val data = """[{"name":"grace"},{"name":"ada"},{"name":"linus"}]"""
        assertIs<ExecutionResult.Success>(run("spreadsheet", "write_csv", mapOf("path" to csv, "data" to data)))
        // Sorting by `name` orders the rows as text, ascending: ada, grace, linus.
        val result = run("spreadsheet", "query_csv", mapOf("path" to csv, "sort" to "name"))
        assertIs<ExecutionResult.Success>(result, result.toString())
        assertEquals("""[{"name":"ada"},{"name":"grace"},{"name":"linus"}]""", result.output.json["rows"].toString())
    }

    @Test
    fun `word plug-in fills a template and keeps the text of every run`() {
        val template = File(dir, "letter-template.docx")
        XWPFDocument().use { doc ->
            val para = doc.createParagraph()
            para.createRun().setText("Dear {{name}}, ")
            // The placeholder's run and a second run holding a line break, so filling must keep
            // the other runs' text intact.
            para.createRun().apply { setText("see you"); addBreak(); setText("soon") }
            template.outputStream().use { doc.write(it) }
        }
        val out = File(dir, "letter.docx")
        val result = run("word", "fill_template", mapOf("template_path" to template.path, "output_path" to out.path, "variables" to """{"name":"Ada"}"""))
        assertIs<ExecutionResult.Success>(result, result.toString())
        XWPFDocument(out.inputStream()).use { doc ->
            assertEquals("Dear Ada, see you\nsoon", doc.paragraphs.single().text)
        }
    }
}
