package io.soltemex.governor.tools

import io.soltemex.execution.impl.swissknife.SwissKnifeContext
import io.soltemex.util.PlatformUtil
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * ═══════════════════════════════════════════════════════════════════
 * SoltemexToolExecutor — AI Workstation Native Tool Executor
 * ═══════════════════════════════════════════════════════════════════
 *
 * AI가 자신의 작업공간에서 직접 도구를 호출하는 실행기.
 *
 * Tool 범주:
 * - shell: 셸 명령 실행
 * - file_read/write/list: 파일 조작
 * - grep/find/explore: 소스 탐색
 * - llm_query: 하위 LLM 호출
 * - sub_llm_parallel: 병렬 하위 LLM
 * - task_complete: 작업 완료 신호
 */

class SoltemexToolExecutor(
    private val swissKnifeContext: SwissKnifeContext? = null,
    private val llmCaller: LlmCaller? = null,
    private val subLlmChecker: SubLlmBudgetChecker? = null,
    private val pushFileAction: (suspend (path: String) -> String)? = null,
    private val artifactResolver: ((String) -> ArtifactFileResolver.ResolvedArtifact?)? = null
) {

    data class ToolResult(
        val content: String,
        val isError: Boolean = false
    )

    /**
     * 명령 실행 (셸 명령).
     *
     * SwissKnife 컨텍스트의 workingDir/env 적용 (CWD/ENV 유지)
     */
    private fun executeShell(input: JsonObject): ToolResult {
        val command = input["command"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'command' parameter required", true)
        val workDir = input["working_dir"]?.jsonPrimitive?.contentOrNull
            ?: swissKnifeContext?.workingDir?.toString()
            ?: PlatformUtil.getTempDir()
        // 최대 5분으로 제한
        val timeoutMs = (input["timeout_ms"]?.jsonPrimitive?.longOrNull ?: 30000L).coerceAtMost(300000L)

        val pb = ProcessBuilder(PlatformUtil.getShellExecutable(), "-c", command)
            .directory(File(workDir))
            .redirectErrorStream(true)
        swissKnifeContext?.env?.let { pb.environment().putAll(it) }

        val process = pb.start()
        val completed = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
        if (!completed) {
            process.destroyForcibly()
            return ToolResult("Command timed out after ${timeoutMs}ms", true)
        }

        val output = process.inputStream.bufferedReader().readText().take(60000)
        val exitCode = process.exitValue()
        swissKnifeContext?.lastExitCode = exitCode
        return if (exitCode == 0) {
            ToolResult("exit_code=0\n$output")
        } else {
            ToolResult("exit_code=$exitCode\n$output", true)
        }
    }

    /**
     * 파일 읽기.
     */
    private fun executeFileRead(input: JsonObject): ToolResult {
        val path = input["path"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'path' parameter required", true)
        val resolved = resolvePath(path)
        val file = File(resolved)
        if (!file.exists()) return ToolResult("File not found: $path", true)
        if (!file.isFile) return ToolResult("Not a file: $path", true)

        val offset = input["offset"]?.jsonPrimitive?.intOrNull ?: 0
        val limit = input["limit"]?.jsonPrimitive?.intOrNull ?: 2000

        val lines = file.readLines()
        val selected = lines.drop(offset).take(limit)
        val numbered = selected.mapIndexed { i, line ->
            "${"%4d".format(offset + i + 1)}\u2502 $line"
        }
        val header = "File: $path (${lines.size} lines total, showing ${offset + 1}-${offset + selected.size})"
        return ToolResult(header + "\n" + numbered.joinToString("\n"))
    }

    /**
     * 파일 쓰기.
     */
    private fun executeFileWrite(input: JsonObject): ToolResult {
        val path = input["path"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'path' parameter required", true)
        val content = input["content"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'content' parameter required", true)

        val resolvedPath = File(resolvePath(path))

        resolvedPath.parentFile?.mkdirs()
        resolvedPath.writeText(content)
        return ToolResult("Written ${content.length} chars to $path (${resolvedPath.length()} bytes)")
    }

    /**
     * 일괄 파일 쓰기 — 여러 파일을 하나의 도구 호출로 생성.
     *
     * LLM이 file_write를 여러 번 반복 호출하는 대신,
     * 모든 파일을 하나의 JSON 배열로 전달하여 1회 호출로 처리.
     *
     * 입력 형식:
     * ```json
     * {
     *   "files": [
     *     {"path": "backend/App.kt", "content": "..."},
     *     {"path": "backend/Models.kt", "content": "..."}
     *   ]
     * }
     * ```
     */
    private fun executeFileWriteBatch(input: JsonObject): ToolResult {
        // LLM이 files를 string(JSON) 또는 array로 전달할 수 있으므로 모두 처리
        println("[TOOL] file_write_batch: ENTER | input keys=${input.keys} | files type=${input["files"]?.let { it::class.simpleName }}")
        val filesElement = input["files"]
            ?: run {
                println("[TOOL] file_write_batch: files key missing")
                return ToolResult("ERROR: 'files' parameter required", true)
            }

        // Step 1: JsonElement에서 문자열 추출 (array인 경우 직접 처리, 실패 시 toString())
        val filesParam = try {
            when (filesElement) {
                is kotlinx.serialization.json.JsonArray -> {
                    // 직접 파싱: 각 원소를 JsonObject로 변환
                    val directFiles = filesElement.mapNotNull { elem ->
                        val obj = elem.jsonObject
                        val p = obj["path"]?.jsonPrimitive?.contentOrNull
                        val c = obj["content"]?.jsonPrimitive?.contentOrNull
                        if (p != null && c != null) p to c else null
                    }
                    if (directFiles.isNotEmpty()) {
                        println("[TOOL] file_write_batch: direct JsonArray (${directFiles.size} files)")
                        // 직접 파일 리스트가 있으면 JSON 파싱 건너뛰고 바로 쓰기
                        return writeFiles(directFiles, "direct-array")
                    }
                    filesElement.toString()
                }
                is JsonPrimitive -> filesElement.content
                else -> filesElement.toString()
            }
        } catch (e: Exception) {
            filesElement.toString()
        }

        // Step 2: JSON 파싱 + Tier 1 복구 (escape 수정 + sanitization)
        var files = tryParseFileArray(filesParam)
        if (files == null) {
            val repaired = repairJsonEscapes(filesParam)
            files = tryParseFileArray(repaired)
            if (files != null) println("[TOOL] file_write_batch: JSON repair succeeded")
        }

        // Step 3: Tier 2 — 수동 추출 (JSON 파서 완전 무시)
        if (files == null) {
            println("[TOOL] file_write_batch: JSON parse failed after repair, trying manual extraction")
            println("[TOOL] file_write_batch: input preview: ${filesParam.take(200)}")
            val extracted = extractFilesManually(filesParam)
            if (extracted.isNotEmpty()) {
                return writeFiles(extracted, "manual-extract")
            }
            // Step 4: 모든 전략 실패 → 에러 반환
            println("[TOOL] file_write_batch: all 3 strategies failed")
            return ToolResult(
                "ERROR: 'files' JSON parse failed (3-tier recovery exhausted). " +
                        "Use individual file_write tool. Input preview: ${filesParam.take(100)}",
                true
            )
        }

        // 정상 경로: 파싱 성공
        if (files.isEmpty()) return ToolResult("ERROR: files array is empty", true)
        if (files.size > 50) return ToolResult("ERROR: max 50 files per batch (got ${files.size})", true)
        val fileList = files.mapNotNull { fileObj ->
            val path = fileObj["path"]?.jsonPrimitive?.contentOrNull
            val content = fileObj["content"]?.jsonPrimitive?.contentOrNull
            if (path != null && content != null) path to content else null
        }
        return writeFiles(fileList, "json-parse")
    }

    /** JSON 파일 배열 파싱 시도 — 실패 시 null */
    private fun tryParseFileArray(json: String): List<JsonObject>? {
        return try {
            Json.parseToJsonElement(json).jsonArray.map { it.jsonObject }
        } catch (_: Exception) {
            null
        }
    }

    /** JSON 문자열의 일반적 escape 버그 수정 */
    private fun repairJsonEscapes(json: String): String {
        var result = json
        // 1. 백슬래시 하나로 escape 된 \$ 를 \\$ 로 바꿈
        // Negative lookbehind: 앞에 백슬래시가 더 있으면 건드리지 않음.
        result = result.replace(Regex("(?<!\\\\)\\\\\\$"), "\\\\\\\\$")

        // 2. 수정 후에도 파싱 실패하면 원본의 $ 를 모두 \u0024 escape 로 치환
        if (tryParseFileArray(result) == null) {
            result = json.replace("\$", "\\u0024")
        }

        // 3. tab → \t
        result = result.replace("\t", "\\t")

        // 4. carriage return 제거 (\r\n → \n)
        result = result.replace("\r", "")

        return result
    }
}
