/*
 * Runs spreadsheet plug-in steps: CSV read, query and write, cell filling in workbooks, and report
 * generation. Every action resolves its path through PathResolver and passes checkPath against the
 * platform's allowed base directories before calling a handler. Results share one success builder
 * that records duration, the touched path and, for written files, an artifact entry. execute turns
 * IllegalArgumentException into INVALID_PARAM, SecurityException into PERMISSION_DENIED, and
 * everything else into SPREADSHEET_ERROR.
 */
package io.soltemex.plugins.spreadsheet

import io.soltemex.execution.CancelReason
import io.soltemex.execution.ErrorCategory
import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionError
import io.soltemex.execution.ExecutionMeta
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.execution.Executor
import io.soltemex.execution.PathResolver
import io.soltemex.execution.StepOutput
import io.soltemex.plugin.PluginConfig
import io.soltemex.util.PlatformUtil

import java.io.File
import java.time.Duration
import java.time.Instant

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * [SpreadsheetPlugin] 의 실행기 — 액션마다 CsvHandler / ExcelCellFiller / ExcelReportHandler 를 부른다.
 * 경로 규칙은 Word/PowerPoint 실행기와 같다 (데스크톱: 전체, 서버: BASE_DIR 또는 /tmp + 샌드박스).
 */
class SpreadsheetExecutor(config: PluginConfig) : Executor {

    /**
     * Read once from the plug-in settings, i.e. SOLTEMEX_PLUGIN_SPREADSHEET_BASE_DIR.
     */
    private val envBaseDir: String? = config.env["BASE_DIR"]

    /**
     * Recomputed on every call. Desktop on Windows allows every drive root, such as "C:\", and
     * other desktops allow "/". A server uses BASE_DIR alone when set, otherwise /tmp plus the
     * sandbox under the user's home.
     */
    private fun getBaseDirs(): List<String> =
        if (PlatformUtil.isDesktop()) {
            if (System.getProperty("os.name").lowercase().contains("windows")) File.listRoots().map { it.absolutePath }
            else listOf("/")
        } else {
            if (envBaseDir != null) listOf(envBaseDir)
            else listOf("/tmp", "${System.getProperty("user.home")}/.soltemex/sandbox")
        }

    /**
     * Accepts only plugin steps whose pluginId is exactly "spreadsheet".
     */
    override fun canHandle(step: ExecutionStep): Boolean =
        step is ExecutionStep.PluginStep && step.pluginId == "spreadsheet"

    override suspend fun execute(step: ExecutionStep, context: ExecutionContext): ExecutionResult {
        // The cast is unchecked and outside the try, so it relies on canHandle having accepted the
        // step.
        val ps = step as ExecutionStep.PluginStep
        val startedAt = Instant.now()
        return try {
            when (ps.action) {
                "read_csv" -> readCsv(ps, startedAt)
                "query_csv" -> queryCsv(ps, startedAt)
                "write_csv" -> writeCsv(ps, startedAt)
                "fill_cells" -> fillCells(ps, startedAt)
                "write_xlsx" -> writeXlsx(ps, startedAt)
                else -> ExecutionResult.contractViolation(ps.stepId, "UNKNOWN_ACTION",
                    "Unknown spreadsheet action: ${ps.action}. Valid: read_csv, query_csv, write_csv, fill_cells, write_xlsx")
            }
        } catch (e: IllegalArgumentException) {
            // kotlinx SerializationException extends IllegalArgumentException, so malformed data,
            // cells or document JSON also lands here as INVALID_PARAM.
            ExecutionResult.failure(
                ExecutionError.contractViolation("INVALID_PARAM", e.message ?: "Invalid parameter"),
                ExecutionMeta.of(ps.stepId, startedAt, Instant.now())
            )
        } catch (e: SecurityException) {
            // Raised by checkPath. It is reported as a permission error, not an I/O error.
            ExecutionResult.failure(
                ExecutionError(category = ErrorCategory.PERMISSION_DENIED, code = "PATH_OUTSIDE_BASE_DIR", message = e.message ?: "Path not allowed"),
                ExecutionMeta.now(ps.stepId)
            )
        } catch (e: Exception) {
            ExecutionResult.failure(
                ExecutionError.ioError("SPREADSHEET_ERROR", "Spreadsheet plugin error: ${e.message}"),
                ExecutionMeta.of(ps.stepId, startedAt, Instant.now())
            )
        }
    }

    /**
     * Defaults are comma, UTF-8, header on and 1000 rows. has_header must be exactly "true" or
     * "false", so "yes" falls back to true, and a non-numeric max_rows falls back to 1000.
     */
    private fun readCsv(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        val path = pathParam(ps, "path")
        checkPath(path, "Read")
        val r = CsvHandler.read(path, delimiter(ps), ps.params["encoding"] ?: "UTF-8",
            ps.params["has_header"]?.toBooleanStrictOrNull() ?: true, ps.params["max_rows"]?.toIntOrNull() ?: 1000)
        return csvResult(ps, startedAt, "read_csv", path, r)
    }

    /**
     * filter, fields and sort pass through unparsed and may be null. A missing or non-numeric
     * limit means 100.
     */
    private fun queryCsv(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        val path = pathParam(ps, "path")
        checkPath(path, "Read")
        val r = CsvHandler.query(path, ps.params["filter"], ps.params["fields"], ps.params["sort"],
            ps.params["limit"]?.toIntOrNull() ?: 100, delimiter(ps), ps.params["encoding"] ?: "UTF-8")
        return csvResult(ps, startedAt, "query_csv", path, r)
    }

    /**
     * The path is checked before data is required, so an outside path is reported even when data
     * is missing.
     */
    private fun writeCsv(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        val path = pathParam(ps, "path")
        checkPath(path, "Write")
        val data = ps.params["data"] ?: throw IllegalArgumentException("write_csv requires 'data' JSON array")
        CsvHandler.write(path, data, delimiter(ps), ps.params["encoding"] ?: "UTF-8",
            ps.params["write_header"]?.toBooleanStrictOrNull() ?: true)
        // data is parsed a second time here to count rows. size is read from the file after the
        // write.
        return success(ps, startedAt, mapOf(
            "action" to JsonPrimitive("write_csv"),
            "path" to JsonPrimitive(path),
            "rows" to JsonPrimitive(Json.parseToJsonElement(data).jsonArray.size),
            "size" to JsonPrimitive(File(path).length()),
        ), "csv", path)
    }

    private fun fillCells(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        val path = pathParam(ps, "path")
        // The source only needs read permission, while the output needs write permission and is
        // checked separately.
        checkPath(path, "Read")
        // Without output_path the workbook is filled in place, because out equals path.
        val out = ps.params["output_path"]?.let { PathResolver.resolve(it) } ?: path
        checkPath(out, "Write")
        val cells = Json.parseToJsonElement(ps.params["cells"]
            ?: throw IllegalArgumentException("fill_cells requires 'cells' JSON array")).jsonArray
        val r = ExcelCellFiller.fill(path, out, cells)
        return success(ps, startedAt, mapOf(
            "action" to JsonPrimitive("fill_cells"),
            "path" to JsonPrimitive(r.outPath),
            "cells_written" to JsonPrimitive(r.cellsWritten),
            "formulas_written" to JsonPrimitive(r.formulasWritten),
            "sheets" to JsonPrimitive(r.sheetsTouched.joinToString(",")),
            "size" to JsonPrimitive(r.outSize),
        ), "xlsx", r.outPath)
    }

    /**
     * document must be a JSON object. An array or primitive throws IllegalArgumentException, which
     * becomes INVALID_PARAM.
     */
    private fun writeXlsx(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        val path = pathParam(ps, "path")
        checkPath(path, "Write")
        val document = Json.parseToJsonElement(ps.params["document"]
            ?: throw IllegalArgumentException("write_xlsx requires 'document' JSON")).jsonObject
        ExcelReportHandler.write(path, document)
        return success(ps, startedAt, mapOf(
            "action" to JsonPrimitive("write_xlsx"),
            "path" to JsonPrimitive(path),
            "size" to JsonPrimitive(File(path).length()),
        ), "xlsx", path)
    }

    /**
     * A missing param throws IllegalArgumentException, which execute reports as INVALID_PARAM.
     */
    private fun pathParam(ps: ExecutionStep.PluginStep, name: String): String =
        PathResolver.resolve(ps.params[name] ?: throw IllegalArgumentException("${ps.action} requires '$name' param"))

    /**
     * "\t" written as two characters, or "tab", selects a tab. Otherwise the first character is
     * used, so ";;" gives ';', and an empty string gives ','.
     */
    private fun delimiter(ps: ExecutionStep.PluginStep): Char =
        ps.params["delimiter"]?.let { if (it == "\\t" || it == "tab") '\t' else it.firstOrNull() } ?: ','

    /** Throws [SecurityException] when [path] is outside the base dirs and the active user's mount. */
    private fun checkPath(path: String, kind: String) {
        // The canonical form removes ".." and follows symlinks, so "/tmp/../etc/x" is judged as
        // "/etc/x".
        val resolved = File(path).canonicalPath
        val activeUserId = PathResolver.activeUserId
        // Path.startsWith compares whole name elements, so /tmpdata does not count as inside /tmp.
        // A base that cannot be canonicalised counts as not matching.
        val allowed = getBaseDirs().any { base ->
            try { File(resolved).toPath().startsWith(File(base).canonicalFile.toPath()) } catch (_: Exception) { false }
        } || (activeUserId != null && PathResolver.isInsideMountPath(activeUserId, path))
        if (!allowed) throw SecurityException("$kind path $path is outside allowed base directories: ${getBaseDirs().joinToString(", ")}")
    }

    /**
     * Read and query results return rows only, with no artifact, though the path is still listed
     * in the meta.
     */
    private fun csvResult(ps: ExecutionStep.PluginStep, startedAt: Instant, action: String, path: String, r: CsvResult) =
        success(ps, startedAt, mapOf(
            "action" to JsonPrimitive(action),
            "path" to JsonPrimitive(path),
            "total_rows" to JsonPrimitive(r.totalRows),
            "returned_rows" to JsonPrimitive(r.returnedRows),
            "rows" to Json.parseToJsonElement(r.data),
        ), null, path)

    /**
     * artifactKind keys the artifacts map, e.g. "xlsx" to the written path. A null kind leaves
     * artifacts empty.
     */
    private fun success(ps: ExecutionStep.PluginStep, startedAt: Instant, data: Map<String, JsonElement>,
                        artifactKind: String?, path: String): ExecutionResult {
        val endedAt = Instant.now()
        val output = StepOutput(
            stepId = ps.stepId,
            json = data,
            artifacts = if (artifactKind != null) mapOf(artifactKind to path) else emptyMap(),
            durationMs = Duration.between(startedAt, endedAt).toMillis()
        )
        // The one start/end pair feeds both durationMs and the meta, and the meta lists the path
        // as touched.
        return ExecutionResult.success(output, ExecutionMeta.of(ps.stepId, startedAt, endedAt, listOf(path)))
    }

    /**
     * Spreadsheet work is never cancelled, and this always returns false.
     */
    override suspend fun cancel(executionId: String, reason: CancelReason): Boolean = false
}
