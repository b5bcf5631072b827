/*
 * Routes each tool call from a language model to a handler, either by exact name or by the plugin
 * and MCP prefixes. The handlers run shell or git commands, read, write or scan files, call HTTP,
 * web search and JDBC databases, run HLW workflows, or read the knowledge and workflow stores.
 * execute logs a risk level, lets guardBlock refuse the call, then dispatches inside a try that
 * turns any exception into an error ToolResult. Every path from the model goes through
 * resolvePath. swissKnifeContext supplies the working folder, environment and sandbox root, and
 * receives the last shell exit code.
 */
package io.soltemex.governor.tools

import io.soltemex.dacs.DACSRiskLevel
import io.soltemex.dacs.SemanticRiskClassifier
import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.execution.PathResolver
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.swissknife.SwissKnifeContext
import io.soltemex.governor.ConversationSession
import io.soltemex.governor.GovernorPrompt
import io.soltemex.governor.IntegrityAnalyzer
import io.soltemex.governor.KnowledgeProvider
import io.soltemex.governor.ProjectFramework
import io.soltemex.governor.routine.RoutineContext
import io.soltemex.governor.routine.RoutineRunner
import io.soltemex.hlw.parser.HlwParser
import io.soltemex.hlw.runner.HlwRunner
import io.soltemex.hlw.store.WorkflowStore
import io.soltemex.knowledge.KnowledgeDocument
import io.soltemex.knowledge.KnowledgePipeline
import io.soltemex.mcp.McpCatalog
import io.soltemex.mcp.McpClientManager
import io.soltemex.platform.store.PlatformStore
import io.soltemex.plugin.PluginRegistry
import io.soltemex.util.PlatformUtil
import io.soltemex.websource.WebSourceRegistry
import io.soltemex.websource.WebSourceResult
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.FileVisitOption
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import java.time.Instant
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import io.soltemex.gate.GateContext
import io.soltemex.gate.GateResult
import io.soltemex.hazard.HazardGuardChain
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * SoltemexToolExecutor
 *
 * 도구 이름에 따라 각 실행기로 호출을 분배한다.
 * plugin_ 접두사 도구는 플러그인 레지스트리로 넘긴다.
 */
class SoltemexToolExecutor(
    private val swissKnifeContext: SwissKnifeContext?,
    private val knowledgePipeline: KnowledgePipeline?,
    /** HLW 실행 엔진 */
    private val hlwRunner: HlwRunner? = null,
    /** 워크플로우 저장소 */
    private val workflowStore: WorkflowStore? = null,
    /** DB 연결 URL */
    private val dbUrl: String? = null,
    /** DB 사용자 */
    private val dbUser: String? = null,
    /** DB 비밀번호 */
    private val dbPassword: String? = null,
    /** Plugin 동적 도구 레지스트리 */
    private val pluginRegistry: PluginRegistry? = null,
    /** KnowledgeProvider */
    private val knowledgeProvider: KnowledgeProvider? = null,
    /** 현재 프로젝트 ID */
    private val projectId: Long? = null,
    /** PlatformStore — 데이터 저장소 */
    private val platformStore: PlatformStore? = null,
    /** RoutineRunner — 루틴 실행 엔진 */
    private val routineRunner: RoutineRunner = RoutineRunner(),
    /** Knowledge 로드 시 콜백 */
    private val onKnowledgeLoaded: ((String) -> Unit)? = null,
    /** LLM Provider */
    private val llmProvider: LlmProvider? = null,
    /** Web Source Registry */
    private val webSourceRegistry: io.soltemex.websource.WebSourceRegistry? = null,
    /** SwissKnifeContext.userId fallback (null → "default") */
    private val userId: String? = null,
    /** SwissKnifeContext.sessionId fallback (null → "default") */
    private val sessionId: String? = null,
    /** MCP client pool the mcp_ tools are called through */
    private val mcpClientManager: McpClientManager? = null,
    /** The user's MCP servers whose tools are offered ([McpToolAdapter.entries]) */
    private val mcpEntries: List<McpCatalog.Entry> = emptyList()
) {
    /**
     * SwissKnifeContext 생성
     *
     * 우선순위: 생성자 주입 userId/sessionId > systemPrompt 파싱 > "default".
     */
    private fun buildContext(systemPrompt: String): SwissKnifeContext {
        // 생성자 주입 값이 있으면 즉시 사용 (1순위)
        if (userId != null && sessionId != null) {
            return workspaceContext(userId, sessionId)
        }
        // systemPrompt 에서 "UID:xxx SID:yyy" 패턴 파싱 (2순위)
        val uid = userId
            ?: Regex("""UID:(\S+)""").find(systemPrompt)?.groupValues?.get(1)
            ?: "default"
        val sid = sessionId
            ?: Regex("""SID:(\S+)""").find(systemPrompt)?.groupValues?.get(1)
            ?: "default"
        return workspaceContext(uid, sid)
    }

    /** A tool context working in the workspace of [uid]'s session [sid] (the home folder when it has none). */
    private fun workspaceContext(uid: String, sid: String): SwissKnifeContext {
        val workspace = PathResolver.currentWorkspacePath(uid, sid)
        return if (workspace != null) SwissKnifeContext(workingDir = java.nio.file.Path.of(workspace)) else SwissKnifeContext()
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Dangerous Command Detection
    // ═══════════════════════════════════════════════════════════════════════

    /** What a tool call returns to the model: its text output, and whether it failed. */
    data class ToolResult(
        val output: String,
        val isError: Boolean = false
    )

    companion object {
        /**
         * isDangerous matches these by plain substring against the lowercased command. For
         * example, "sudo RM -RF /tmp" is flagged because, once lowercased, it contains "rm -rf /".
         * executeShell does not read this list.
         */
        private val DANGEROUS_PATTERNS = listOf(
            "rm -rf /", "rm -rf ~", "rm -rf /*", "mkfs", "dd if=",
            "> /dev/sd", ":(){ :|:& };:", "chmod -R 777 /", "chown -R",
            "format-volume", "clear-disk"
        )
        /** db_query 파괴적 SQL 패턴 */
        private val DANGEROUS_SQL = listOf(
            "drop table", "drop database", "truncate", "delete from"
        )
        /**
         * Upper bound, in characters, on the text returned from shell, grep, git, HTTP bodies and
         * knowledge_read. Longer text is cut with take, and no truncation marker is added.
         */
        private const val MAX_OUTPUT_CHARS = 60_000
        /**
         * Used by executeShell and executeHttpRequest when the call gives no timeout_ms.
         */
        private const val DEFAULT_TIMEOUT_MS = 30_000L
        /**
         * executeShell clamps timeout_ms to this value with coerceAtMost, so 900000 becomes
         * 300000, which is five minutes. Smaller values pass through unchanged.
         */
        private const val MAX_TIMEOUT_MS = 300_000L
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Main Execute
    // ═══════════════════════════════════════════════════════════════════════

    suspend fun execute(name: String, input: JsonObject): ToolResult {
        // SemanticRiskClassifier — 도구 호출 위험도 관측 (차단하지 않고 로깅만)
        val riskLevel = SemanticRiskClassifier.classify(name, input)
        // The classification only observes. INFO calls print nothing, higher levels print one
        // line, and in both cases the call goes on to guardBlock.
        if (riskLevel != DACSRiskLevel.INFO) {
            println("[TOOL-DACS] $riskLevel | $name | ${SemanticRiskClassifier.describe(riskLevel)}")
        }
        // guardBlock sits before the try below, so an exception thrown by the hazard chain or the
        // gate chain reaches the caller instead of becoming an error ToolResult. A non-null result
        // here ends the call without running any handler.
        guardBlock(name, input)?.let { return it }

        // Everything from dispatch to the handler's return sits inside this try. The catch turns
        // any Exception into an isError result carrying its message, so handlers may throw on bad
        // input instead of checking every field.
        try {
        // Names are matched exactly and case-sensitively. The grouping comments below only help
        // reading and play no part in dispatch.
        return when (name) {
            // ─── execution.* ───
            // Interruptible, so aborting the turn stops the command it waits for.
            "shell_run" -> runInterruptible { executeShell(input) }
            "git_command" -> executeGitCommand(input)

            // ─── filesystem.* ───
            "file_read" -> executeFileRead(input)
            "file_write" -> executeFileWrite(input)
            "file_edit" -> executeFileEdit(input)
            "file_write_batch" -> executeFileWriteBatch(input)
            "code_write" -> executeCodeWrite(input)
            "file_find" -> executeFileFind(input)
            "content_search" -> executeContentSearch(input)
            "image_resize" -> executeImageResize(input)
            "scan" -> executeScan(input)

            // ─── external.* ───
            "http_request" -> executeHttpRequest(input)
            "web_search" -> executeWebSearch(input)
            "db_query" -> executeDbQuery(input)
            "db_schema" -> executeDbSchema(input)

            // ─── hlw.* ───
            "hlw_run" -> executeHlwRun(input)
            "hlw_list" -> executeHlwList(input)

            // ─── knowledge.* ───
            "knowledge_list" -> executeKnowledgeList(input)
            "knowledge_read" -> executeKnowledgeRead(input)
            "knowledge_browse" -> executeKnowledgeBrowse(input)
            "knowledge_search" -> executeKnowledgeSearch(input)
            "knowledge_vector_search" -> executeKnowledgeVectorSearch(input)

            // ─── workflow.* ───
            "workflow_search" -> executeWorkflowSearch(input)
            "workflow_detail" -> executeWorkflowDetail(input)

            else -> {
                // 프리픽스 기반 디스패치
                if (name.startsWith(PluginToolAdapter.PREFIX))
                    // PluginToolAdapter.PREFIX is tested before McpToolAdapter.PREFIX, so a name
                    // that starts with both goes to the plugin path.
                    executePluginTool(name, input)
                else if (name.startsWith(McpToolAdapter.PREFIX))
                    // executeMcpTool splits the name back into server alias and tool with
                    // McpToolAdapter.parseToolName.
                    executeMcpTool(name, input)
                else
                    ToolResult("Unknown tool: $name", isError = true)
            }
        }
        } catch (e: Exception) {
            // 도구 예외를 stdout으로 즉시 기록
            println("[TOOL] UNCAUGHT ERROR in tool '$name': ${e::class.simpleName}: ${e.message}")
            // The stack trace goes to standard error, while the summary line above goes to
            // standard output.
            e.printStackTrace()
            // Only the exception message reaches the model. An exception without a message yields
            // "Tool execution error: null".
            return ToolResult("Tool execution error: ${e.message}", isError = true)
        }
    }

    /**
     * Hazard guards and security gates (registered at server start) before a tool runs: a
     * CRITICAL classification, or a file write the sandbox gate denies, blocks the call.
     */
    private fun guardBlock(name: String, input: JsonObject): ToolResult? {
        // Flattens the input to strings for the guard chain. Primitives give their content and
        // anything else gives its JSON text, so {"path":"a.txt","n":3,"o":{"k":1}} becomes
        // path→a.txt, n→3, o→{"k":1}. A JSON null has no content and becomes the text null.
        val params = input.mapValues { (_, v) -> (v as? JsonPrimitive)?.contentOrNull ?: v.toString() }
        // The action given to the chain is the input's "action" value when present, otherwise the
        // tool name itself.
        val hazard = HazardGuardChain.classify(name, params["action"] ?: name, params)
        // Any level whose requiresAbort is true stops the call. The guard's name and reason become
        // the error text the model sees.
        if (hazard.level.requiresAbort()) return ToolResult("Blocked by ${hazard.guard}: ${hazard.reason}", isError = true)
        // Single-file tools name their target either "path" or "file_path". "path" wins when both
        // are present.
        val target = params["path"] ?: params["file_path"]
        // With no sandbox root on the context, the gate check below is skipped for every tool.
        val root = swissKnifeContext?.sandboxRoot
        // Only these single-path tools are gated here. file_write_batch and code_write carry many
        // paths, which writeFiles checks one by one through sandboxDenial.
        if (name in setOf("file_write", "file_edit", "code_write") && target != null && root != null) {
            // The gate sees the resolved target, not the raw string from the model, so a relative
            // path is judged after resolvePath joins it to the working folder. The context id
            // joins the session id and the tool name, for example "s1:file_write".
            val gate = ServiceRegistry.gateChain.check(GateContext("$sessionId:$name", mapOf(
                "sandbox_root" to root.toString(), "target_path" to resolvePath(target), "user_id" to userId)))
            // Only a Deny verdict blocks. Any other GateResult lets the call through.
            if (gate is GateResult.Deny) return ToolResult("Blocked by gate ${gate.gateId}: ${gate.code}", isError = true)
        }
        // null tells execute that the call may run.
        return null
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Dangerous Check (for SAFETY_CHECK signals)
    // ═══════════════════════════════════════════════════════════════════════

    fun isDangerous(name: String, input: JsonObject): String? {
        // Returns a reason text for a risky call, or null. It blocks nothing itself; callers
        // decide what to do with the reason. Tools other than the three below always get null.
        return when (name) {
            "shell_run" -> {
                // A missing or null command counts as not dangerous.
                val cmd = input["command"]?.jsonPrimitive?.contentOrNull?.lowercase() ?: return null
                // The first pattern in list order names the reason, even when several patterns
                // match.
                DANGEROUS_PATTERNS.firstOrNull { cmd.contains(it) }?.let { "Dangerous shell command detected: $it" }
            }
            "db_query" -> {
                // The SQL is lowercased and trimmed first, so keywords are found in any case.
                val sql = input["sql"]?.jsonPrimitive?.contentOrNull?.lowercase()?.trim() ?: return null
                DANGEROUS_SQL.firstOrNull { Regex("(?:^|;)\\s*(?:/\\*[\\s\\S]*?\\*/\\s*)*$it", RegexOption.MULTILINE).containsMatchIn(sql) }?.let { "Dangerous SQL detected: $it" }
            }
            "git_command" -> {
                // The subcommand is lowercased, so "RESET --HARD" matches too.
                val subcmd = input["subcommand"]?.jsonPrimitive?.contentOrNull?.lowercase() ?: return null
                // This list is not the one executeGitCommand blocks with. "push -f" is refused
                // there but not reported here, and "clean -fd" is covered there by the broader
                // "clean -f".
                val dangerous = listOf("push --force", "reset --hard", "clean -fd")
                dangerous.firstOrNull { subcmd.contains(it) }?.let { "Dangerous Git command detected: $it" }
            }
            else -> null
        }
    }

    // ─── from piece .2 ───


    /**
     * 명령 실행 (셸 명령).
     *
     * SwissKnife 컨텍스트의 workingDir/env 적용 (CWD/ENV 유지)
     */
    private fun executeShell(input: JsonObject): ToolResult {
        // When "command" is absent or null, this returns a parameter error without starting any
        // process.
        val command = input["command"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'command' parameter required", true)
        // The working folder is chosen in this order: the call's working_dir, then the context's
        // working folder, then the platform temp folder. working_dir is used as given without
        // resolvePath, so File reads a relative value against the JVM's current folder.
        val workDir = input["working_dir"]?.jsonPrimitive?.contentOrNull
            ?: swissKnifeContext?.workingDir?.toString()
            ?: PlatformUtil.tempDir
        // 최대 5분으로 제한
        val timeoutMs = (input["timeout_ms"]?.jsonPrimitive?.longOrNull ?: DEFAULT_TIMEOUT_MS).coerceAtMost(MAX_TIMEOUT_MS)

        // The whole command string goes to the platform shell with -c, so pipes, redirects and &&
        // chains behave as they would in a terminal.
        val pb = ProcessBuilder(PlatformUtil.shellExecutable, "-c", command)
            .directory(File(workDir))
            .redirectErrorStream(true)
        // Context variables are added on top of the inherited environment and replace any entries
        // with the same name.
        swissKnifeContext?.env?.let { pb.environment().putAll(it) }

        // start throws an IOException when the shell or the folder does not exist. execute reports
        // it as an error result.
        val process = pb.start()
        // No input: a command reading its standard input (the job script's heredoc check) sees its end.
        process.outputStream.close()
        // Draining starts before waitFor. Otherwise a command writing more than the pipe buffer
        // holds would block on its own write and end only at the timeout.
        val drained = drainOutput(process)
        // waitFor returns false when the timeout passes with the process still running.
        val completed = try {
            process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // runInterruptible in execute turns coroutine cancellation into a thread interrupt
            // that lands here. The process is killed before the interrupt is rethrown, so an
            // aborted turn leaves no command running.
            process.destroyForcibly()
            throw e
        }
        // On timeout the process is killed. Any output gathered so far is dropped, and only the
        // timeout message is returned.
        if (!completed) {
            process.destroyForcibly()
            return ToolResult("Command timed out after ${timeoutMs}ms", true)
        }

        // get blocks until the drain thread reaches end of stream, which follows process exit. The
        // whole output is held in memory before it is cut to MAX_OUTPUT_CHARS.
        val output = drained.get().take(MAX_OUTPUT_CHARS)
        val exitCode = process.exitValue()
        // The exit code is stored on the shared context, where anything else holding that context
        // can read it.
        swissKnifeContext?.lastExitCode = exitCode
        // A non-zero exit code is reported as an error but still carries the output, for example
        // "exit_code=2" followed by the text.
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
        // Without "path" nothing is read and a parameter error is returned.
        val path = input["path"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'path' parameter required", true)
        // resolvePath joins a relative path to the session workspace or the working folder.
        val resolved = resolvePath(path)
        val file = File(resolved)
        // Missing files and folders are reported with the path as the model gave it, not the
        // resolved one.
        if (!file.exists()) return ToolResult("File not found: $path", true)
        if (!file.isFile) return ToolResult("Not a file: $path", true)

        val offset = input["offset"]?.jsonPrimitive?.intOrNull ?: 0
        val limit = input["limit"]?.jsonPrimitive?.intOrNull ?: 2000

        // The whole file is read into memory as UTF-8 before offset and limit are applied.
        val lines = file.readLines()
        val selected = lines.drop(offset).take(limit)
        // Each line gets its 1-based number right-aligned in four columns, then a box-drawing bar,
        // for example "  11│ text". Numbers above 9999 simply widen the column.
        val numbered = selected.mapIndexed { i, line ->
            "${"%4d".format(offset + i + 1)}\u2502 $line"
        }
        // The total counts every line in the file. When offset is at or past the end, nothing is
        // shown and, for offset 100, the range reads "101-100".
        val header = "File: $path (${lines.size} lines total, showing ${offset + 1}-${offset + selected.size})"
        return ToolResult(header + "\n" + numbered.joinToString("\n"))
    }

    /**
     * 파일 쓰기.
     */
    private fun executeFileWrite(input: JsonObject): ToolResult {
        val path = input["path"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'path' parameter required", true)
        // Empty content is accepted and creates an empty file. Only missing or null content is
        // refused.
        val content = input["content"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'content' parameter required", true)

        // For file_write, guardBlock has already checked this same resolvePath result against the
        // sandbox gate before dispatch.
        val resolvedPath = File(resolvePath(path))

        // Missing parent folders are created. If they cannot be created, writeText throws and
        // execute reports the failure.
        resolvedPath.parentFile?.mkdirs()
        // Any existing file is replaced in full, written as UTF-8.
        resolvedPath.writeText(content)
        // Characters and bytes differ for non-ASCII text. Writing "한글" reports 2 chars and 6
        // bytes.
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
        // Only a missing "files" key ends here. A JSON null is present and falls through to the
        // parsing strategies, which then fail on it.
        val filesElement = input["files"]
            ?: run {
                println("[TOOL] file_write_batch: files key missing")
                return ToolResult("ERROR: 'files' parameter required", true)
            }

        // Step 1: JsonElement에서 문자열 추출 (array인 경우 직접 처리, 실패 시 toString())
        val filesParam = try {
            // Three input shapes are accepted: a real JSON array, a string holding JSON, or any
            // other element through its JSON text.
            when (filesElement) {
                is kotlinx.serialization.json.JsonArray -> {
                    // 직접 파싱: 각 원소를 JsonObject로 변환
                    val directFiles = filesElement.mapNotNull { elem ->
                        val obj = elem.jsonObject
                        // Entries without both a string path and a string content are dropped
                        // instead of failing the batch.
                        val p = obj["path"]?.jsonPrimitive?.contentOrNull
                        val c = obj["content"]?.jsonPrimitive?.contentOrNull
                        // A non-object element makes jsonObject throw. The surrounding catch turns
                        // that into the toString fallback below.
                        if (p != null && c != null) p to c else null
                    }
                    // The direct-array path returns here and skips both the empty check and the
                    // 50-file cap further down.
                    if (directFiles.isNotEmpty()) {
                        println("[TOOL] file_write_batch: direct JsonArray (${directFiles.size} files)")
                        // 직접 파일 리스트가 있으면 JSON 파싱 건너뛰고 바로 쓰기
                        return writeFiles(directFiles, "direct-array")
                    }
                    // An array with no usable pairs is turned back into text and handed to the
                    // string strategies.
                    filesElement.toString()
                }
                is JsonPrimitive -> filesElement.content
                else -> filesElement.toString()
            }
        } catch (e: Exception) {
            // Any failure while inspecting the element falls back to its JSON text.
            filesElement.toString()
        }

        // Step 2: JSON 파싱 + Tier 1 복구 (escape 수정 + sanitization)
        var files = tryParseFileArray(filesParam)
        if (files == null) {
            // The second strategy retries after repairJsonEscapes has rewritten common escape
            // problems.
            val repaired = repairJsonEscapes(filesParam)
            files = tryParseFileArray(repaired)
            if (files != null) println("[TOOL] file_write_batch: JSON repair succeeded")
        }

        // Step 3: Tier 2 — 수동 추출 (JSON 파서 완전 무시)
        if (files == null) {
            println("[TOOL] file_write_batch: JSON parse failed after repair, trying manual extraction")
            println("[TOOL] file_write_batch: input preview: ${filesParam.take(200)}")
            // The third strategy ignores JSON structure and pulls path/content pairs out with
            // regular expressions.
            val extracted = extractFilesManually(filesParam)
            if (extracted.isNotEmpty()) {
                // Whatever extraction found is written as is, without the 50-file cap.
                return writeFiles(extracted, "manual-extract")
            }
            // Step 4: 모든 전략 실패 → 에러 반환
            println("[TOOL] file_write_batch: all 3 strategies failed")
            // All three strategies failed. The model is pointed to single file_write calls and
            // shown the first 100 characters of what it sent.
            return ToolResult(
                "ERROR: 'files' JSON parse failed (3-tier recovery exhausted). " +
                        "Use individual file_write tool. Input preview: ${filesParam.take(100)}",
                true
            )
        }

        // 정상 경로: 파싱 성공
        if (files.isEmpty()) return ToolResult("ERROR: files array is empty", true)
        // More than 50 entries rejects the whole batch before any file is written.
        if (files.size > 50) return ToolResult("ERROR: max 50 files per batch (got ${files.size})", true)
        // Entries lacking either string are skipped silently, so the reported total can be lower
        // than the array length.
        val fileList = files.mapNotNull { fileObj ->
            val path = fileObj["path"]?.jsonPrimitive?.contentOrNull
            val content = fileObj["content"]?.jsonPrimitive?.contentOrNull
            if (path != null && content != null) path to content else null
        }
        // The method tag goes into the log line and decides the gate tool name in writeFiles.
        return writeFiles(fileList, "json-parse")
    }

    /** JSON 파일 배열 파싱 시도 — 실패 시 null */
    private fun tryParseFileArray(json: String): List<JsonObject>? {
        return try {
            // Succeeds only for a top-level array whose elements are all objects. A bare object,
            // or an array holding a string, gives null.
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
        result = result.replace(Regex("(?<!\\\\)\\\\\\$"), "\\\\\\\\\\$")

        // 2. 수정 후에도 파싱 실패하면 원본의 $ 를 모두 \u0024 escape 로 치환
        if (tryParseFileArray(result) == null) {
            result = json.replace("\$", "\\u0024")
        }

        // 3. tab → \t
        result = result.replace("\t", "\\t")

        // 4. carriage return 제거 (\r\n → \n)
        result = result.replace("\r", "")

        // The text is returned even if it still fails to parse. The caller retries the parse
        // itself.
        return result
    }
    // ─── from piece .3 ───


    // ═══════════════════════════════════════════
    // Manual File Extraction (regex fallback)
    // ═══════════════════════════════════════════

    /**
     * Manual extraction of path+content pairs from broken/complex JSON.
     * Uses regex to find "path":"..." and "content":"..." pairs individually.
     * Handles large files with escape sequences.
     */
    private fun extractFilesManually(raw: String): List<Pair<String, String>> {
        val results = mutableListOf<Pair<String, String>>()

        // A path is taken up to the next quote, so a path holding an escaped quote is cut short
        // there.
        val pathPattern = Regex("""\"path\"\s*:\s*\"([^\"]+)\"""")
        // Content runs to the first quote not preceded by a backslash, and any escaped character
        // is accepted inside it. For example, "a\"b" yields a\"b before unescaping.
        val contentPattern = Regex("""\"content\"\s*:\s*\"((?:[^\"\\]|\\.)*)\"""")

        // Paths and contents are gathered independently across the whole text, each in order of
        // appearance.
        val paths = pathPattern.findAll(raw).map { it.groupValues[1] }.toList()
        val contents = contentPattern.findAll(raw).map { it.groupValues[1] }.toList()

        // When the counts are equal and non-zero, they are paired by position: the first path with
        // the first content, and so on.
        if (paths.size == contents.size && paths.isNotEmpty()) {
            for (i in paths.indices) {
                val c = unescapeJsonText(contents[i])
                results.add(paths[i] to c)
            }
        } else {
            // Otherwise the text is split at object boundaries "},{", with whitespace allowed
            // between, and each segment is read on its own. A "},{" inside content also splits
            // there.
            val segments = raw.split(Regex("""\},\s*\{"""))
            for (seg in segments) {
                // Segments without a path are skipped.
                val p = pathPattern.find(seg)?.groupValues?.get(1) ?: continue
                // From here on the content value is found by character positions, not by a regex,
                // so unescaped quotes inside it do not end it early.
                val contentStart = seg.indexOf("\"content\"")
                if (contentStart < 0) continue
                // The colon search starts 9 characters after the key starts, which is the length
                // of "content" with its two quotes.
                val colonPos = seg.indexOf(':', contentStart + 9)
                if (colonPos < 0) continue
                // The value begins after the first quote that follows the colon.
                val quoteStart = seg.indexOf('"', colonPos + 1)
                if (quoteStart < 0) continue
                // The value ends at the segment's last quote. If content is not the last field,
                // that quote can belong to a later key.
                val quoteEnd = seg.lastIndexOf('"')
                if (quoteEnd <= quoteStart) continue
                // The text between the quotes is unescaped in one pass and becomes the file
                // content.
                val c = unescapeJsonText(seg.substring(quoteStart + 1, quoteEnd))
                results.add(p to c)
            }
        }

        println("[TOOL] file_write_batch manual extract: ${results.size} files found")
        // An empty list tells the caller that every strategy failed.
        return results
    }

    // ═══════════════════════════════════════════
    // Coding Block Execution
    // ═══════════════════════════════════════════

    private fun executeCodeWrite(input: JsonObject): ToolResult {
        // Parse ===FILE: path=== ... ===END=== markers from files_text
        val filesText = input["files_text"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'files_text' parameter required", true)

        // Content between the markers is literal, so code with quotes, backslashes or $ needs no
        // escaping.
        val files = parseMarkerFiles(filesText)
        if (files.isEmpty()) {
            return ToolResult("ERROR: No files found. Use ===FILE: path=== ... ===END=== markers.", true)
        }
        // More than 50 blocks rejects the call before any write.
        if (files.size > 50) {
            return ToolResult("ERROR: max 50 files per batch (got ${files.size})", true)
        }

        println("[TOOL] code_write: ${files.size} files parsed from markers")
        // Goes through the same writeFiles path as batch writes, and each file is gated under the
        // tool name code_write.
        return writeFiles(files, "code_write")
    }

    /**
     * Parse ===FILE: path=== ... ===END=== markers from plain text.
     * No JSON escaping needed — content is literal between markers.
     */
    private fun parseMarkerFiles(text: String): List<Pair<String, String>> {
        val results = mutableListOf<Pair<String, String>>()
        // The path is taken non-greedily up to the first "===" and then trimmed, so "===FILE:
        // src/A.kt ===" gives "src/A.kt". The END marker does not fit this pattern, so it is never
        // mistaken for a file.
        val filePattern = Regex("""===FILE:\s*(.+?)\s*===""")
        val endMarker = "===END==="
        // pos moves past each END marker, so blocks are read in order and any text between blocks
        // is ignored.
        var pos = 0
        while (pos < text.length) {
            // When no further FILE marker exists, the loop ends.
            val fileMatch = filePattern.find(text, pos) ?: break
            val path = fileMatch.groupValues[1].trim()
            // Content begins right after the closing ===, on the same line.
            val contentStart = fileMatch.range.last + 1
            // Skip leading newline after ===FILE: path===
            val actualStart = if (contentStart < text.length && text[contentStart] == '\n') {
                contentStart + 1
            } else contentStart

            // The first END after the content closes the block, so content that itself contains
            // ===END=== ends there.
            val endPos = text.indexOf(endMarker, actualStart)
            if (endPos < 0) {
                // No ===END=== — take rest as content
                val content = text.substring(actualStart).trimEnd()
                if (path.isNotBlank() && content.isNotBlank()) {
                    results.add(path to content)
                }
                // Nothing after an unterminated block is scanned.
                break
            }
            // Strip trailing newline before ===END===
            val content = text.substring(actualStart, endPos).trimEnd('\n', '\r')
            // A block with a blank path is skipped, but scanning continues after its END.
            if (path.isNotBlank()) {
                results.add(path to content)
            }
            // Scanning resumes right after the END marker.
            pos = endPos + endMarker.length
        }
        return results
    }

    /**
     * Writes each pair, counting successes and failures, then adds a project root line, a Gradle
     * wrapper hint and routine feedback to one report. A failing file does not stop the rest, and
     * the result carries no error flag even when every file failed.
     */
    private fun writeFiles(fileList: List<Pair<String, String>>, method: String): ToolResult {
        val results = mutableListOf<String>()
        var successCount = 0
        var failCount = 0
        for ((path, content) in fileList) {
            // manual-extract, direct-array and json-parse writes all face the gate as
            // file_write_batch. Only code_write batches are checked under their own name.
            val denial = sandboxDenial(if (method == "code_write") "code_write" else "file_write_batch", path)
            // A denied file is reported as FAIL with the gate's message and is not written.
            if (denial != null) {
                results.add("FAIL: $path — $denial")
                failCount++
                continue
            }
            try {
                // Each path is resolved just before writing, the same way the gate resolved it.
                val resolved = resolvePath(path)
                val file = File(resolved)
                // Missing folders are created per file.
                file.parentFile?.mkdirs()
                file.writeText(content)
                // Success lines report characters, not bytes.
                results.add("OK: $path (${content.length} chars)")
                successCount++
            } catch (e: Exception) {
                // A write error is recorded against that path only, and the loop goes on.
                results.add("FAIL: $path — ${e.message}")
                failCount++
            }
        }

        // Project root: directory holding the Gradle build file or src folder, else the file's parent
        val projectRoot = fileList.firstOrNull()?.let { (path, _) ->
            val resolved = resolvePath(path)
            // Only the first file's resolved path is used, split on /. For /w/app/src/main/A.kt
            // the "src" index gives /w/app. For /w/app/build.gradle.kts the build file's index
            // gives /w/app.
            val parts = resolved.split("/")
            // The first folder named src in the path.
            val srcIdx = parts.indexOf("src")
            // Build file names are the last part of a path, so the parts before a match form the
            // folder that holds it.
            val gradleIdx = parts.indexOfLast { it == "build.gradle.kts" || it == "settings.gradle.kts" }
            when {
                // A Gradle build file wins over a src folder.
                gradleIdx >= 0 -> parts.take(gradleIdx).joinToString("/")
                srcIdx >= 0 -> parts.take(srcIdx).joinToString("/")
                else -> File(resolved).parent
            }
        }

        // The log counts denied files among the failures.
        println("[TOOL] file_write_batch ($method): $successCount success, $failCount fail out of ${fileList.size}")

        // Auto-init Gradle Wrapper
        val gradleHint = autoInitGradleWrapper(fileList)
        // A null hint adds nothing to the report.
        val hintText = if (gradleHint != null) "\n$gradleHint" else ""
        // The root line appears only when a first file existed to derive it from.
        val rootHint = if (projectRoot != null) "\nProject root: $projectRoot" else ""

        // Run routines over the written files and append their feedback
        val routineSession = ConversationSession()
        // Routines receive the absolute paths of every listed file, including files that failed or
        // were denied, together with the detected root.
        val routineCtx = RoutineContext("", routineSession,
            modifiedFiles = fileList.map { resolvePath(it.first) }, projectRoot = projectRoot)
        // runBlocking holds the calling thread until every after-action routine finishes, because
        // writeFiles is not a suspend function.
        val routineResults = runBlocking {
            routineRunner.runAfterAction(routineCtx)
        }
        // When formatFeedback gives null, no feedback section is added.
        val feedback = routineRunner.formatFeedback(routineResults)
        val feedbackText = if (feedback != null) "\n\n$feedback" else ""

        // For example: "Batch write: 2/3 files created", then "Project root: /w/app", then one OK
        // or FAIL line per file.
        return ToolResult(
            "Batch write: $successCount/${fileList.size} files created$rootHint\n" + results.joinToString("\n") + hintText + feedbackText
        )
    }

    /**
     * IntegrityAnalyzer 실행 (auto-fix)
     *
     * Re-writes the files the analyzer fixed.
     * Returns a formatted summary string, or null if the analysis failed.
     */
    private fun runIntegrityAnalyzer(fileList: List<Pair<String, String>>): String? {
        return try {
            // Convert to GeneratedFile list (with resolved paths)
            val generatedFiles = fileList.map { (path, _) ->
                val resolved = resolvePath(path)
                IntegrityAnalyzer.GeneratedFile(resolved, File(resolved).readText())
            }

            // Infer framework from file extensions
            val hasJava = generatedFiles.any { it.path.endsWith(".java") }
            val hasKotlin = generatedFiles.any { it.path.endsWith(".kt") }
            val inferredFw = when {
                hasJava && !hasKotlin -> ProjectFramework.SPRING_BOOT_JAVA
                hasKotlin && !hasJava -> ProjectFramework.SPRING_BOOT_KOTLIN
                else -> null
            }

            val result = IntegrityAnalyzer.analyze(generatedFiles, inferredFw)

            // Write fixed files back to disk
            var fixCount = 0
            for (fixed in result.files) {
                val original = generatedFiles.find { it.path == fixed.path }
                if (original != null && original.content != fixed.content) {
                    File(fixed.path).writeText(fixed.content)
                    fixCount++
                }
            }

            // Build summary
            val autoFixed = result.changes.filter { it.autoFixed }
            val warnings = result.warnings

            if (autoFixed.isEmpty() && warnings.isEmpty()) {
                println("[INTEGRITY] All checks passed (${generatedFiles.size} files)")
                "✅ IntegrityAnalyzer: ${generatedFiles.size} files passed"
            } else {
                val summary = buildString {
                    if (autoFixed.isNotEmpty()) {
                        appendLine("🔧 IntegrityAnalyzer auto-fix ${autoFixed.size} entries ($fixCount files updated):")
                        for (change in autoFixed.take(5)) {
                            appendLine("  - [${change.checkName}] ${change.description}")
                        }
                        if (autoFixed.size > 5) appendLine("  ... and ${autoFixed.size - 5} more")
                    }
                    if (warnings.isNotEmpty()) {
                        appendLine("⚠ Warnings: ${warnings.size}")
                        for (w in warnings.take(3)) {
                            appendLine("  - [${w.checkName}] ${w.description}")
                        }
                    }
                }
                println("[INTEGRITY] ${autoFixed.size} fixes, ${warnings.size} warnings, $fixCount files updated")
                summary.trim()
            }
        } catch (e: Exception) {
            println("[INTEGRITY] Failed: ${e.message}")
            null
        }
    }

    // ─── from piece .4 ───

    /** 자동 빌드 (컴파일만) */
    private fun runAutoBuild(projectRoot: String): String? {
        val gradlew = File(projectRoot, "gradlew")
        if (!gradlew.exists()) return null
        return try {
            println("[AUTO-BUILD] Running compileKotlin in $projectRoot")
            val process = ProcessBuilder("./gradlew", "compileKotlin", "--no-daemon")
                .directory(File(projectRoot))
                .redirectErrorStream(true)
                .also { it.environment()["JAVA_HOME"] = "/usr/lib/jvm/java-17-openjdk-amd64" }
                .start()
            val completed = process.waitFor(120, TimeUnit.SECONDS)
            if (!completed) {
                process.destroyForcibly()
                return "⚠ Build timeout (120s)"
            }
            val output = process.inputStream.bufferedReader().readText()
            val exitCode = process.exitValue()
            if (exitCode == 0) {
                println("[AUTO-BUILD] BUILD SUCCESSFUL")
                val status = analyzeProjectStatus(projectRoot)
                "✅ BUILD SUCCESSFUL\n$status"
            } else {
                // 컴파일 에러 줄만 추출
                val errors = output.lines()
                    .filter { it.startsWith("e:") }
                    .take(10)
                    .joinToString("\n")
                val summary = errors.ifBlank { output.takeLast(500) }
                println("[AUTO-BUILD] BUILD FAILED (exit=$exitCode)")
                "❌ BUILD FAILED — fix the following errors via file_edit:\n$summary"
            }
        } catch (e: Exception) {
            println("[AUTO-BUILD] Failed: ${e.message}")
            null
        }
    }

    /** 프로젝트 레이어 현황 분석 (빌드 성공 시) */
    private fun analyzeProjectStatus(projectRoot: String): String {
        val rootDir = File(projectRoot)
        val ktFiles = rootDir.walkTopDown()
            .filter { it.extension == "kt" }
            .map { it.name to it.readText() }
            .toList()

        val entities = ktFiles.count { (_, content) -> content.contains("@Entity") }
        val repositories = ktFiles.count { (name, content) ->
            name.endsWith("Repository.kt") && content.contains("interface")
        }
        val services = ktFiles.count { (name, content) ->
            name.endsWith("Service.kt") && content.contains("@Service")
        }
        val controllers = ktFiles.count { (name, content) ->
            name.endsWith("Controller.kt") && content.contains("@RestController")
        }
        val dtos = ktFiles.count { (name, _) ->
            name.contains("Dto") || name.contains("Request") || name.contains("Response")
        }
        val security = ktFiles.count { (_, content) ->
            content.contains("SecurityFilterChain") || content.contains("JwtToken") || content.contains("AuthService")
        }

        val missing = mutableListOf<String>()
        if (services == 0) missing.add("Service")
        if (controllers == 0) missing.add("Controller")
        if (dtos == 0) missing.add("DTO")
        if (security == 0) missing.add("Security/JWT")

        val status = "Project status: Entity=$entities, Repository=$repositories, Service=$services, Controller=$controllers, DTO=$dtos, Security=$security"
        return if (missing.isNotEmpty()) {
            "$status\n⚠ Not yet created: ${missing.joinToString(", ")} — generate via code_write"
        } else {
            "$status — all layers complete"
        }
    }

    // ═══════════════════════════════════════════════════════
    // scan (Scout — 파일/디렉토리 탐색 + 구조 분석)
    // ═══════════════════════════════════════════════════════

    private fun executeScan(input: JsonObject): ToolResult {
        val path = input["path"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'path' parameter required", true)
        // depth defaults to 5 and is used only by generalScan. Code project folders ignore it.
        val depth = input["depth"]?.jsonPrimitive?.intOrNull ?: 5

        // The given path is resolved first. Only if that does not exist does the name search below
        // run.
        val resolved = resolvePath(path)
        val target = File(resolved)

        // When nothing exists at the resolved path, a folder with that name is searched for near
        // the working folder.
        if (!target.exists()) {
            // 이름 검색: ~/{name} → 실제 경로
            val home = swissKnifeContext?.workingDir?.toFile()
            // Walks at most three levels below the working folder and takes the first folder whose
            // name equals the given path without trailing slashes, ignoring case. "Docs/" finds a
            // folder named docs, but "a/docs" cannot match because folder names hold no slash.
            // With no working folder, nothing is searched.
            val found = home?.walkTopDown()
                ?.maxDepth(3)
                ?.filter { it.isDirectory && it.name.equals(path.trimEnd('/'), ignoreCase = true) }
                ?.firstOrNull()
            // A folder found this way is scanned with the requested depth.
            if (found != null) {
                println("[SCAN] Found '$path' at ${found.absolutePath}")
                return executeScanDir(found, depth)
            }
            // The message quotes the path as the model gave it.
            return ToolResult("'$path' not found. Check the path.", true)
        }

        // Existing folders go to executeScanDir, and everything else goes to executeScanFile.
        return if (target.isDirectory) {
            executeScanDir(target, depth)
        } else {
            executeScanFile(target)
        }
    }

    private fun executeScanDir(dir: File, depth: Int): ToolResult {
        println("[SCAN] Scanning directory: ${dir.absolutePath}")

        // 프로젝트 감지 → 스키마 요약
        val hasGradle = File(dir, "build.gradle.kts").exists() || File(dir, "build.gradle").exists()
        val hasMaven = File(dir, "pom.xml").exists()
        val hasNpm = File(dir, "package.json").exists()
        val hasCargo = File(dir, "Cargo.toml").exists()
        val hasGo = File(dir, "go.mod").exists()
        val hasPython = File(dir, "requirements.txt").exists() || File(dir, "setup.py").exists()

        // Any single marker makes the folder a code project, which projectSchema summarises.
        val isCodeProject = hasGradle || hasMaven || hasNpm || hasCargo || hasGo || hasPython

        if (isCodeProject) {
            return projectSchema(dir)
        }

        // 일반 디렉토리 스캔
        return generalScan(dir, depth)
    }

    private fun executeScanFile(file: File): ToolResult {
        val ext = file.extension.lowercase()
        val size = file.length()
        // The thresholds are strict: exactly 1024 bytes prints "1024B", 1536 prints "1.5KB" and
        // 2621440 prints "2.5MB". The decimal separator follows the default locale.
        val sizeStr = when {
            size > 1024 * 1024 -> "${String.format("%.1f", size / (1024.0 * 1024))}MB"
            size > 1024 -> "${String.format("%.1f", size / 1024.0)}KB"
            else -> "${size}B"
        }

        // Only md, txt, csv and json get a content preview. Other types show name, extension and
        // size.
        val preview = when (ext) {
            "md", "txt" -> "Text: $sizeStr\n${file.readText().take(500)}"
            "csv" -> {
                // The first five lines are shown, and the first of them is taken as the column
                // names.
                val lines = file.readLines().take(5)
                val header = lines.firstOrNull() ?: ""
                // The row count reads the file a second time and subtracts one header line.
                val rowCount = file.readLines().size - 1
                "CSV: $rowCount rows, columns: $header\nSample:\n${lines.joinToString("\n")}"
            }
            "json" -> "JSON: $sizeStr\n${file.readText().take(500)}"
            else -> "File: ${file.name} ($ext, $sizeStr)"
        }

        // The type and size line comes first. For md, txt and json the preview repeats the size.
        return ToolResult("File: ${file.absolutePath}\nType: $ext, Size: $sizeStr\n\n$preview")
    }

    // ─── from piece .5 ───

    /**
     * Builds a plain-text summary of the project in dir by reading files from disk. Missing files
     * only leave lines out of the summary. A file that cannot be read throws out of this method.
     */
    private fun projectSchema(dir: File): ToolResult {
        // Builds the summary line by line, and each section is added only when it found something.
        val sb = StringBuilder()

        // 프로젝트 유형 감지
        val projectType = when {
            // The first match wins, so a directory holding both build.gradle.kts and package.json
            // is reported as Kotlin/Gradle.
            File(dir, "build.gradle.kts").exists() -> "Kotlin/Gradle"
            File(dir, "build.gradle").exists() -> "Java/Gradle"
            File(dir, "pom.xml").exists() -> "Java/Maven"
            File(dir, "package.json").exists() -> "Node.js"
            File(dir, "Cargo.toml").exists() -> "Rust"
            File(dir, "go.mod").exists() -> "Go"
            // Only requirements.txt marks Python here. A folder that executeScanDir accepted
            // through setup.py alone is reported as Unknown.
            File(dir, "requirements.txt").exists() -> "Python"
            else -> "Unknown"
        }

        val framework = when {
            // This branch covers Kotlin/Gradle, Java/Gradle and Java/Maven.
            projectType.contains("Kotlin") || projectType.contains("Java") -> {
                // Prefers build.gradle.kts and falls back to build.gradle. A Maven project has
                // neither, so its framework stays blank.
                val buildFile = File(dir, "build.gradle.kts").let { if (it.exists()) it else File(dir, "build.gradle") }
                val deps = if (buildFile.exists()) buildFile.readText() else ""
                // Substring checks over the whole build script, where the first hit wins. A script
                // mentioning both spring-boot and ktor reports Spring Boot.
                when {
                    deps.contains("spring-boot") -> "Spring Boot"
                    deps.contains("ktor") -> "Ktor"
                    deps.contains("quarkus") -> "Quarkus"
                    else -> ""
                }
            }
            projectType == "Node.js" -> {
                // Without a package.json the content is empty and no framework is named.
                val pkg = File(dir, "package.json")
                val content = if (pkg.exists()) pkg.readText() else ""
                when {
                    // Plain substring checks, first hit wins. A package.json mentioning both next
                    // and react reports Next.js.
                    content.contains("next") -> "Next.js"
                    content.contains("express") -> "Express"
                    content.contains("react") -> "React"
                    content.contains("vue") -> "Vue"
                    else -> ""
                }
            }
            else -> ""
        }

        // For example "Project: shop (Kotlin/Gradle, Spring Boot)", or "Project: tool (Go)" when
        // no framework was found.
        sb.appendLine("Project: ${dir.name} ($projectType${if (framework.isNotBlank()) ", $framework" else ""})")
        sb.appendLine("Path: ${dir.absolutePath}")
        sb.appendLine()

        // 소스 파일 수
        val sourceExts = setOf("kt", "java", "ts", "js", "tsx", "jsx", "py", "rs", "go")
        // Files under build, node_modules, .gradle or target are skipped only when the path
        // contains "/name/" with forward slashes.
        val sourceFiles = dir.walkTopDown()
            .maxDepth(10)
            .filter { it.extension in sourceExts }
            .filter { "/build/" !in it.path && "/node_modules/" !in it.path && "/.gradle/" !in it.path && "/target/" !in it.path }
            .toList()
        // Counted up to ten levels deep, after the build-folder exclusions above.
        sb.appendLine("Source files: ${sourceFiles.size}")

        // 패키지 구조 (Kotlin/Java)
        if (projectType.contains("Kotlin") || projectType.contains("Java")) {
            // Only one language is scanned. A Kotlin project ignores its .java files.
            val ext = if (projectType.contains("Kotlin")) "kt" else "java"
            // Despite its name, ktFiles holds .java files for the Java project types.
            val ktFiles = sourceFiles.filter { it.extension == ext }
            // Each file's first line that starts with "package " gives a package. Files without
            // one are left out, and duplicates are merged and sorted.
            val packages = ktFiles.mapNotNull {
                val line = it.readLines().firstOrNull { l -> l.trim().startsWith("package ") }
                line?.substringAfter("package ")?.trim()
            }.distinct().sorted()
            // The shortest package name is taken as the root. For com.a and com.a.web this gives
            // com.a.
            val rootPkg = packages.minByOrNull { it.length } ?: ""
            // No Package line is printed when no file declares a package.
            if (rootPkg.isNotBlank()) sb.appendLine("Package: $rootPkg")

            // Entity 클래스
            sb.appendLine()
            // @Entity is matched as a substring anywhere in the file, comments included.
            val entities = ktFiles.filter { f ->
                val content = f.readText()
                content.contains("@Entity")
            }
            if (entities.isNotEmpty()) {
                // Each entity gets one line.
                sb.appendLine("Entities (${entities.size}):")
                for (f in entities) {
                    val content = f.readText()
                    // Uses the first "class Name" in the file, or the file name if there is none.
                    val className = Regex("""class\s+(\w+)""").find(content)?.groupValues?.get(1) ?: f.nameWithoutExtension
                    // Lists every "val/var name:" in the file, including ones inside function
                    // bodies.
                    val fields = Regex("""(?:val|var)\s+(\w+)\s*:""").findAll(content)
                        .map { "${it.groupValues[1]}" }.toList()
                    // For example "User(id, name, email)".
                    sb.appendLine("  $className(${fields.joinToString(", ")})")
                }
                sb.appendLine()
            }

            // Repository 인터페이스
            val repos = ktFiles.filter { it.nameWithoutExtension.endsWith("Repository") }
            // Repositories are recognised by file name alone, without reading the file.
            if (repos.isNotEmpty()) {
                sb.appendLine("Repositories (${repos.size}): ${repos.joinToString(", ") { it.nameWithoutExtension }}")
            }

            // Service 클래스
            val services = ktFiles.filter { it.readText().contains("@Service") }
            // Any file mentioning @Service counts as a service.
            if (services.isNotEmpty()) {
                sb.appendLine("Services (${services.size}): ${services.joinToString(", ") { it.nameWithoutExtension }}")
            }

            // Controller/엔드포인트
            val controllers = ktFiles.filter { it.readText().contains("@RestController") }
            // Controllers are files that mention @RestController.
            if (controllers.isNotEmpty()) {
                sb.appendLine("Controllers (${controllers.size}):")
                for (f in controllers) {
                    val content = f.readText()
                    val name = f.nameWithoutExtension
                    // Only the first @RequestMapping with a quoted argument sets the base path. A
                    // controller without one gets an empty base.
                    val basePath = Regex("""@RequestMapping\("([^"]+)"\)""").find(content)?.groupValues?.get(1) ?: ""
                    // With @RequestMapping("/api") and @GetMapping("/users") this yields "GET
                    // /api/users". Mappings without parentheses are not matched.
                    val endpoints = Regex("""@(Get|Post|Put|Delete|Patch)Mapping\("?([^")]*?)"?\)""").findAll(content)
                        .map { "${it.groupValues[1].uppercase()} $basePath${it.groupValues[2]}" }.toList()
                    // For example "UserController (/api): 7 endpoints".
                    sb.appendLine("  $name ($basePath): ${endpoints.size} endpoints")
                    // Only the first five endpoints are printed. The rest appear as a count.
                    for (ep in endpoints.take(5)) {
                        sb.appendLine("    $ep")
                    }
                    // Seven endpoints, for example, print five lines and then "... +2".
                    if (endpoints.size > 5) sb.appendLine("    ... +${endpoints.size - 5}")
                }
                sb.appendLine()
            }

            // 설정 파일
            val configs = ktFiles.filter { f ->
                val c = f.readText()
                // Config files are those mentioning @Configuration or @EnableWebSecurity.
                c.contains("@Configuration") || c.contains("@EnableWebSecurity")
            }
            if (configs.isNotEmpty()) {
                sb.appendLine("Config: ${configs.joinToString(", ") { it.nameWithoutExtension }}")
            }
        }

        // Node.js 의존성
        if (projectType == "Node.js") {
            val pkg = File(dir, "package.json")
            if (pkg.exists()) {
                val content = pkg.readText()
                // The capture stops at the first closing brace after "dependencies". Every quoted
                // string inside it is listed.
                val deps = Regex(""""dependencies"\s*:\s*\{([^}]+)\}""").find(content)?.groupValues?.get(1)
                if (deps != null) {
                    // Dependency names and version strings are both quoted, so each dependency
                    // adds its name and then its version string to the list.
                    val depList = Regex(""""([^"]+)"""").findAll(deps).map { it.groupValues[1] }.toList()
                    sb.appendLine("Dependencies: ${depList.joinToString(", ")}")
                }
            }
        }

        // 빌드/실행 정보
        val hasGradlew = File(dir, "gradlew").exists()
        // Only the gradlew script in the folder itself is checked.
        if (hasGradlew) sb.appendLine("Build: ./gradlew available")

        // DB 정보
        val appConfig = dir.walkTopDown().maxDepth(5)
            .filter { it.name.startsWith("application") && (it.extension == "yml" || it.extension == "yaml" || it.extension == "properties") }
            .firstOrNull()
        // The first application.yml, .yaml or .properties file found in walk order, up to five
        // levels deep, is read. Any others are ignored.
        if (appConfig != null) {
            val configContent = appConfig.readText()
            // This local value hides the constructor's dbUrl. It is taken from the config file.
            val dbUrl = Regex("""url:\s*jdbc:([^\s]+)""").find(configContent)?.groupValues?.get(1)
            // Only the colon form used in YAML matches. A properties file written with "=" gives
            // no DB line.
            if (dbUrl != null) sb.appendLine("DB: jdbc:$dbUrl")
            // Matches only "port: 8080" style. The first match in the file wins.
            val port = Regex("""port:\s*(\d+)""").find(configContent)?.groupValues?.get(1)
            // The port is printed as found, with no range check.
            if (port != null) sb.appendLine("Port: $port")
        }

        // The log line goes to standard output and is not part of the result.
        println("[SCAN] project_schema: ${dir.name} — ${sourceFiles.size} source files")
        // trim drops the trailing blank line added after sections.
        return ToolResult(sb.toString().trim())
    }

    // ─── from piece .6 ───




    /**
     * File tree overview for directories.
     * Returns a compact listing: file count, sizes, extensions.
     */
    private fun generalScan(dir: File, depth: Int): ToolResult {
        val sb = StringBuilder()
        sb.appendLine("Folder: ${dir.absolutePath}")
        sb.appendLine()

        // Only regular files within depth levels that VisibleFileFilter.isVisibleSourcePath
        // accepts count toward the total and the type statistics.
        val allFiles = dir.walkTopDown().maxDepth(depth)
            .filter { it.isFile }
            .filter { VisibleFileFilter.isVisibleSourcePath(it) }
            .toList()

        // 12 .kt, 3 .md and 2 files without an extension give ".kt: 12", ".md: 3" and ".(no ext):
        // 2". Extensions are lowercased, so .PNG and .png count as one type.
        val byExt = allFiles.groupBy { it.extension.lowercase().ifBlank { "(no ext)" } }
            .mapValues { it.value.size }
            .toList().sortedByDescending { it.second }

        sb.appendLine("Total: ${allFiles.size} files")
        sb.appendLine()
        sb.appendLine("By type:")
        // Only the ten most common types are printed.
        byExt.take(10).forEach { (ext, count) ->
            sb.appendLine("  .$ext: $count")
        }
        // Types beyond the first ten appear only as a count.
        if (byExt.size > 10) sb.appendLine("  ... +${byExt.size - 10} types")

        sb.appendLine()
        sb.appendLine("Contents:")
        // Lists the folder's direct children by name. If listFiles returns null, as for an
        // unreadable folder, this section stays empty.
        dir.listFiles()?.sortedBy { it.name }?.forEach { f ->
            if (f.isDirectory) {
                // Counts regular files down to depth-1 levels below the subfolder, which is the
                // same limit measured from dir. The visibility filter is not applied, so these
                // counts can be larger than the total above.
                val subCount = f.walkTopDown().maxDepth(depth - 1).filter { it.isFile }.count()
                sb.appendLine("  ${f.name}/ ($subCount files)")
            } else {
                // For example, 2048 bytes prints "2.0KB" and 900 prints "900B".
                val sizeStr = when {
                    f.length() > 1024 -> "${"%.1f".format(f.length() / 1024.0)}KB"
                    else -> "${f.length()}B"
                }
                sb.appendLine("  ${f.name} ($sizeStr)")
            }
        }

        /**
         * Hint the LLM what types of files are present.
         */
        val hasCode = byExt.any { it.first in listOf("kt", "java", "py", "js", "ts", "rs", "go") }
        // Like the code check above, these read the whole type list, so a type outside the ten
        // printed still sets its hint.
        val hasData = byExt.any { it.first in listOf("csv", "xlsx", "xls", "json") }
        val hasDocs = byExt.any { it.first in listOf("md", "txt", "pdf", "docx") }
        val hasSql  = byExt.any { it.first in listOf("sql", "ddl") }

        sb.appendLine()
        val hints = mutableListOf<String>()
        if (hasCode) hints.add("code files included")
        if (hasData) hints.add("data files included")
        if (hasDocs) hints.add("doc files included")
        if (hasSql)  hints.add("SQL files included")
        // No Hints line is written when none apply.
        if (hints.isNotEmpty()) sb.appendLine("Hints: ${hints.joinToString(", ")}")
        println("[SCAN] general_scan: ${dir.name} — ${allFiles.size} files")

        // trim removes the blank line at the end.
        return ToolResult(sb.toString().trim())
    }

    /**
     * Auto-initialize gradle wrapper from the sandbox.
     *
     * Called when build.gradle.kts is detected and no gradlew exists.
     * 1. Look for gradlew in ~/.soltemex/sandbox/ (generated projects)
     * 2. Copy gradlew + gradle/wrapper/ to the project directory
     * 3. Set executable permission
     *
     * Returns a message about what was done, or null if no action taken.
     */
    private fun autoInitGradleWrapper(fileList: List<Pair<String, String>>): String? {
        // Check if any build.gradle.kts was just written without gradlew nearby
        val gradleFile = fileList.firstOrNull { (path, _) ->
            (path.endsWith("build.gradle.kts") || path.endsWith("build.gradle"))
        } ?: return null

        // The first .gradle.kts or .gradle build file in the batch decides the project folder. Any
        // others are ignored.
        val gradleFilePath = resolvePath(gradleFile.first)
        // A path without a parent folder ends here with no hint.
        val projectDir = File(gradleFilePath).parentFile ?: return null
        val gradlewFile = File(projectDir, "gradlew")

        // Already exists — skip
        if (gradlewFile.exists()) return null

        // Any error below, such as a missing sandbox folder making the walk throw, ends with null
        // and no hint.
        try {
            println("[TOOL] auto-init: gradle wrapper needed in $projectDir")

            // Search for gradlew in the sandbox
            val workspaceRoot = java.nio.file.Path.of(
                System.getProperty("user.home"), ".soltemex", "sandbox"
            )

            /**
             * Find any gradlew in workspace:
             */
            val gradlewSource: Path? = java.nio.file.Files.walk(workspaceRoot, 5)
                .filter { it.fileName?.toString() == "gradlew" && Files.isExecutable(it) }
                .findFirst()
                .orElse(null)
                ?.parent

            // The walk above searches up to five levels under the sandbox folder in the home
            // directory for an executable file named gradlew, and uses its folder as the source.
            if (gradlewSource != null) {
                val srcGradlew = gradlewSource.resolve("gradlew")

                // Copy gradlew
                java.nio.file.Files.copy(srcGradlew, gradlewFile.toPath())
                // The copied script is marked executable, since a plain copy may not keep that
                // bit.
                gradlewFile.setExecutable(true)

                // Copy gradle/wrapper/ directory
                val projectWrapperDir = File(projectDir, "gradle/wrapper")
                // The wrapper folder is created even when the source has none.
                projectWrapperDir.mkdirs()
                val srcWrapperDir = gradlewSource.resolve("gradle/wrapper")
                // Wrapper files are copied only when the source has a gradle/wrapper folder.
                // Otherwise just the script is copied.
                if (java.nio.file.Files.exists(srcWrapperDir)) {
                    // Entries are copied one level deep. Files.copy throws if a target already
                    // exists, which sends the method to the catch and gives null.
                    java.nio.file.Files.list(srcWrapperDir).forEach { srcFile ->
                        val dest = File(projectWrapperDir, srcFile.fileName.toString())
                        java.nio.file.Files.copy(srcFile, dest.toPath())
                    }
                }

                println("[TOOL] auto-init: gradlew copied from $gradlewSource")
                return "✅ gradlew auto-configured. Build: export JAVA_HOME=/usr/lib/jvm/java-17-openjdk-amd64 && ./gradlew compileKotlin"
            }

            // No executable gradlew exists under the sandbox, so the model is told to create one
            // itself.
            println("[TOOL] auto-init: no gradlew found in sandbox")
            return "⚠ gradlew not found. Run `gradle wrapper --gradle-version 8.5` via shell_run."

        } catch (e: Exception) {
            // Failures are logged, and the batch report then carries no Gradle hint.
            println("[TOOL] auto-init failed: ${e.message}")
            return null
        }
    }




    /**
     * Precise text replacement — file_edit.
     * old_text must appear exactly once in the file.
     * Preserves all other content (no full-file rewrite).
     */
    private fun executeFileEdit(input: JsonObject): ToolResult {
        val rawPath = input["path"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'path' parameter required", isError = true)
        val oldText = input["old_text"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'old_text' parameter required", isError = true)
        val newText = input["new_text"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'new_text' parameter required", isError = true)

        // The same resolution as file_write, so guardBlock gated this exact path.
        val path = resolvePath(rawPath)
        val file = File(path)

        // Only existence is checked here. A folder path makes readText throw, and execute reports
        // that.
        if (!file.exists()) return ToolResult("File not found: $rawPath", isError = true)

        // The whole file is read as UTF-8.
        val content = file.readText()
        // Counts non-overlapping matches through split. Content "a-b-a" with old_text "a" splits
        // into three parts, giving 2.
        val occurrences = content.split(oldText).size - 1

        // When there is no match, nothing is written.
        if (occurrences == 0) {
            return ToolResult("old_text not found in $rawPath", isError = true)
        }
        // With two or more matches, nothing is written and the count is reported so the caller can
        // widen old_text.
        if (occurrences > 1) {
            return ToolResult(
                "old_text found $occurrences times in $rawPath — must be unique. Provide more context.",
                isError = true
            )
        }

        // replace would change every match, but the checks above guarantee there is exactly one.
        val newContent = content.replace(oldText, newText)
        // The file is rewritten in full with the edited text.
        file.writeText(newContent)
        // For example "(5 → 12 chars)", giving the lengths of the old and new fragments.
        return ToolResult("Edited $rawPath: replaced 1 occurrence (${oldText.length} → ${newText.length} chars)", isError = false)
    }



    // ─── from piece .7 ───

    // ═══════════════════ file find (glob) ═══════════════════

    private fun executeFileFind(input: JsonObject): ToolResult {
        val pattern = input["pattern"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'pattern' parameter required", isError = true)
        // The search root is the call's path, else the working folder, else ".", and it then goes
        // through resolvePath.
        val searchPath = input["path"]?.jsonPrimitive?.contentOrNull
            ?: swissKnifeContext?.workingDir?.toString() ?: "."
        // max_depth bounds the walk, default 10.
        val maxDepth = input["max_depth"]?.jsonPrimitive?.intOrNull ?: 10
        // limit caps the number of matches returned and is applied after matching.
        val limit = input["limit"]?.jsonPrimitive?.intOrNull ?: 100

        val basePath = Path.of(resolvePath(searchPath))
        // A missing root is an error. An empty root is not.
        if (!Files.exists(basePath)) {
            return ToolResult("Path not found: $searchPath", isError = true)
        }

        // Uses java.nio glob syntax. The pattern is tested against both the path relative to the
        // root and the bare file name, so "*.kt" finds src/main/A.kt through its name.
        val matcher = FileSystems.getDefault().getPathMatcher("glob:$pattern")
        val results = mutableListOf<String>()

        // Symbolic links are followed, and use closes the directory stream even when the walk
        // throws.
        Files.walk(basePath, maxDepth, FileVisitOption.FOLLOW_LINKS).use { stream ->
            stream
                .filter { path ->
                    // Match against the filename or the relative path
                    val relative = basePath.relativize(path)
                    matcher.matches(relative) || matcher.matches(path.fileName)
                }
                .limit(limit.toLong())
                .forEach { path ->
                    results.add(basePath.relativize(path).toString())
                }
        }

        // No match is a normal result, not an error.
        return if (results.isEmpty()) {
            ToolResult("No files matching '$pattern' in $searchPath", isError = false)
        } else {
            // Results are relative to the search root, in walk order.
            ToolResult("Found ${results.size} files:\n${results.joinToString("\n")}", isError = false)
        }
    }

    // ═══════════════════ content search (grep) ═══════════════════

    private fun executeContentSearch(input: JsonObject): ToolResult {
        val pattern = input["pattern"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'pattern' parameter required", isError = true)
        val searchPath = input["path"]?.jsonPrimitive?.contentOrNull
            ?: swissKnifeContext?.workingDir?.toString() ?: "."
        // glob becomes grep's --include, so "*.kt" limits the search to Kotlin file names.
        val glob = input["glob"]?.jsonPrimitive?.contentOrNull
        // 0 or a missing value means matching lines only, with no surrounding context.
        val contextLines = input["context_lines"]?.jsonPrimitive?.intOrNull ?: 0
        // grep's --max-count stops after that many matching lines per file, so the total across
        // many files can exceed it.
        val maxMatches = input["max_matches"]?.jsonPrimitive?.intOrNull ?: 50

        // Build grep command
        val cmd = mutableListOf("grep", "-rn")
        // With context, grep separates groups of lines with "--".
        if (contextLines > 0) cmd.addAll(listOf("-C", contextLines.toString()))
        cmd.add("--max-count=$maxMatches")
        if (glob != null) cmd.add("--include=$glob")
        // -E selects extended regular expressions, so +, ? and | work without escaping.
        cmd.add("-E") // extended regex
        // The pattern is its own argument with no shell in between, so quotes and spaces in it are
        // passed literally.
        cmd.add(pattern)
        // The folder is resolved like every other path, and -r searches it recursively.
        cmd.add(resolvePath(searchPath))

        // Error messages from grep are merged into the output.
        val process = ProcessBuilder(cmd)
            .redirectErrorStream(true)
            .start()

        // Output is drained on its own thread before waiting, as in executeShell.
        val drained = drainOutput(process)
        process.waitFor(10, TimeUnit.SECONDS)
        // Output is cut to MAX_OUTPUT_CHARS after it has been read in full.
        val output = drained.get().take(MAX_OUTPUT_CHARS)

        // grep exits 0 when something matched, 1 when nothing matched and 2 on errors such as a
        // missing path. Only the last case is an error result.
        return when (process.exitValue()) {
            0 -> ToolResult(output, isError = false)
            1 -> ToolResult("No matches found for pattern: $pattern", isError = false)
            else -> ToolResult("Search error (exit ${process.exitValue()}): $output", isError = true)
        }
    }

    // ═══════════════════ knowledge vector search (RAG) ═══════════════════

    private suspend fun executeKnowledgeVectorSearch(input: JsonObject): ToolResult {
        // With no pipeline, retrieval is not configured and an error result is returned.
        val pipeline = knowledgePipeline
            ?: return ToolResult("RAG is not available", isError = true)

        val query = input["query"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'query' parameter required", isError = true)
        // top_k defaults to 5 and is passed straight to the pipeline.
        val topK = input["top_k"]?.jsonPrimitive?.intOrNull ?: 5

        // Suspends while the pipeline searches, and the results keep the pipeline's order.
        val result = pipeline.search(query, topK = topK)
        val results = result.results

        return if (results.isEmpty()) {
            ToolResult("No results found for: $query", isError = false)
        } else {
            // For example "[1] (score: 0.873, source: doc-7)" followed by the first 500 characters
            // of the chunk. Entries are separated by lines of ---.
            val formatted = results.mapIndexed { i, r ->
                "[${i + 1}] (score: ${"%.3f".format(r.score)}, source: ${r.sourceId})\n${r.content.take(500)}"
            }.joinToString("\n---\n")
            ToolResult("Found ${results.size} results:\n$formatted", isError = false)
        }
    }

    // ─── from piece .8 ───

    // ================================================================
    // http_request: 임의 HTTP 호출
    // ================================================================

    private fun executeHttpRequest(input: JsonObject): ToolResult {
        val url = input["url"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'url' parameter required", true)
        // The method is uppercased, so "post" works. Unsupported methods are refused before
        // sending.
        val method = (input["method"]?.jsonPrimitive?.contentOrNull ?: "GET").uppercase()
        // body is sent as given for POST, PUT and PATCH. GET and DELETE are built without a body.
        val body = input["body"]?.jsonPrimitive?.contentOrNull
        // headers must be a string holding a JSON object, for example
        // "{\"Accept\":\"text/plain\"}". If the value is itself a JSON object, jsonPrimitive
        // throws and execute reports the failure.
        val headersJson = input["headers"]?.jsonPrimitive?.contentOrNull
        // The request timeout comes from timeout_ms or DEFAULT_TIMEOUT_MS. The connect timeout
        // below is a separate fixed 10 seconds.
        val timeoutMs = input["timeout_ms"]?.jsonPrimitive?.longOrNull ?: DEFAULT_TIMEOUT_MS

        // A new client is built for every call. NORMAL redirects are followed except from HTTPS to
        // HTTP.
        val client = java.net.http.HttpClient.newBuilder()
            .connectTimeout(java.time.Duration.ofSeconds(10))
            .followRedirects(java.net.http.HttpClient.Redirect.NORMAL)
            .build()

        // URI.create throws on a malformed url, which execute turns into an error result.
        val requestBuilder = java.net.http.HttpRequest.newBuilder()
            .uri(java.net.URI.create(url))
            .timeout(java.time.Duration.ofMillis(timeoutMs))

        // 헤더 파싱
        if (headersJson != null) {
            try {
                val headers = kotlinx.serialization.json.Json.parseToJsonElement(headersJson).jsonObject
                // Headers are added one at a time. If one fails, for example a restricted name
                // such as Host, the headers before it stay and the rest are skipped.
                headers.forEach { (k, v) ->
                    requestBuilder.header(k, v.jsonPrimitive.content)
                }
            } catch (_: Exception) { /* ignore malformed headers */ }
        }

        // Content-Type 자동 설정 (body 있을 때)
        if (body != null && method in listOf("POST", "PUT", "PATCH")) {
            // Added only for the methods that carry a body.
            requestBuilder.header("Content-Type", "application/json")
        }

        when (method) {
            "GET" -> requestBuilder.GET()
            "POST" -> requestBuilder.POST(java.net.http.HttpRequest.BodyPublishers.ofString(body ?: ""))
            "PUT" -> requestBuilder.PUT(java.net.http.HttpRequest.BodyPublishers.ofString(body ?: ""))
            "DELETE" -> requestBuilder.DELETE()
            "PATCH" -> requestBuilder.method("PATCH", java.net.http.HttpRequest.BodyPublishers.ofString(body ?: ""))
            else -> return ToolResult("Unsupported HTTP method: $method", true)
        }

        return try {
            // send blocks the calling thread until the response arrives or the timeout passes.
            val response = client.send(requestBuilder.build(), java.net.http.HttpResponse.BodyHandlers.ofString())
            val statusCode = response.statusCode()
            // The body is read in full as a string and then cut to MAX_OUTPUT_CHARS.
            val responseBody = response.body()?.take(MAX_OUTPUT_CHARS) ?: ""
            // The header lookup ignores case. A response without content-type shows "unknown".
            val contentType = response.headers().firstValue("content-type").orElse("unknown")

            // For example "HTTP 404 (text/html)" plus the body, marked as an error. Any status
            // below 400 counts as success.
            ToolResult("HTTP $statusCode ($contentType)\n$responseBody", statusCode >= 400)
        } catch (e: java.net.http.HttpTimeoutException) {
            // The timeout message repeats the requested milliseconds.
            ToolResult("HTTP request timed out after ${timeoutMs}ms", true)
        } catch (e: Exception) {
            // Connection and other failures report only the exception message.
            ToolResult("HTTP request failed: ${e.message}", true)
        }
    }

    // ================================================================
    // web_search: 웹 검색 (soltemex WebSourceRegistry 만 사용)
    // ================================================================

    private suspend fun executeWebSearch(input: JsonObject): ToolResult {
        val query = input["query"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'query' parameter required", true)
        // The limit is clamped into 1..15: 40 becomes 15 and 0 becomes 1.
        val limit = (input["limit"]?.jsonPrimitive?.intOrNull ?: 10).coerceIn(1, 15)

        // soltemex 검색 중계(WebSourceRegistry) 전용.
        val registry = webSourceRegistry
        // Without a registry, or with no sources available, no search is tried and the failure
        // text below is returned.
        if (registry != null && registry.availableSources().isNotEmpty()) {
            try {
                // mode "research" uses searchResearch. Any other or missing mode uses the
                // escalating search, which asks for at least five results.
                val reqMode = input["mode"]?.jsonPrimitive?.contentOrNull
                val results = if (reqMode == "research") {
                    registry.searchResearch(query, limit)
                } else {
                    registry.searchWithEscalation(query, limit = limit, minResults = 5)
                }
                if (results.isNotEmpty()) {
                    // Converts the relay results into the summary and source list that the
                    // formatter below expects.
                    val native = registry.toNativeFormat(results)
                    if (native.success) {
                        // The distinct source names, joined by commas, replace the default label
                        // in the result header.
                        val sourceNames = results.map { it.source }.distinct().joinToString(", ")
                        println("[WEB_SEARCH] WebSourceRegistry SUCCESS sources=$sourceNames items=${native.sources.size}")
                        val formatted = formatNativeSearchResult(query, native, sourceNames)
                        // dataCsv 가 있는 결과는 현재 작업공간에 파일로 저장하고, 그 안내 문구를 결과 뒤에 덧붙인다.
                        val fileNote = saveWebSourceDatasets(results)
                        // Saved datasets add their notes after the formatted results.
                        return if (fileNote.isEmpty()) formatted
                        else ToolResult(formatted.output + fileNote)
                    }
                }
                // Reached when no results came back or the native conversion did not succeed.
                println("[WEB_SEARCH] soltemex 검색 중계 결과 없음")
            } catch (e: Exception) {
                // Exceptions from the relay are logged and handled like an empty result.
                println("[WEB_SEARCH] soltemex 검색 중계 예외: ${e.message}")
            }
        }

        // 실패 시 기억 기반 답변 금지를 모델에 명시.
        return ToolResult(
            "WEB_SEARCH FAILED: the soltemex search relay returned no results for this query. " +
            "No web results are available right now. Tell the user plainly that web search is " +
            "currently unavailable; do not present remembered information as current search results.",
            true
        )
    }

    /**
     * 검색 결과 CSV 데이터셋을 현재 작업공간(세션 폴더)에 파일로 저장.
     * dataCsv 가 있는 결과만 대상. 반환: 모델에 알릴 안내 문자열(없으면 빈 문자열).
     */
    private fun saveWebSourceDatasets(results: List<WebSourceResult>): String {
        // Without a workspace folder for this user and session, nothing is saved and no note is
        // added.
        val dir = io.soltemex.execution.PathResolver.currentWorkspacePath(userId, sessionId)
            ?: return ""
        val sb = StringBuilder()
        // Only items with both CSV text and a file name are saved. Others are skipped.
        results.flatMap { it.items }.forEach { item ->
            val csv = item.dataCsv ?: return@forEach
            val name = item.dataFileName ?: return@forEach
            try {
                // Canonical forms resolve "..", "." and symbolic links before the two paths are
                // compared.
                val base = java.io.File(dir.toString()).canonicalFile
                val file = java.io.File(base, name).canonicalFile
                // A name that resolves outside the session folder, such as "../x.csv", or to the
                // folder itself, is skipped.
                if (file == base || !file.toPath().startsWith(base.toPath())) {
                    println("[WEB_SEARCH] dataset save skipped ($name): file name resolves outside the session folder")
                    return@forEach
                }
                // Trailing whitespace is trimmed and one newline is added, so the file ends with
                // exactly one line break. An existing file of that name is replaced.
                file.writeText(csv.trimEnd() + "\n")
                // The row count is lines minus the header, never below zero. A header plus two
                // rows reports 2.
                val rows = (csv.trim().lines().size - 1).coerceAtLeast(0)
                println("[WEB_SEARCH] dataset saved: ${file.absolutePath} ($rows rows)")
                // The note tells the model to use the saved file instead of the truncated preview
                // in the results.
                sb.append("\n📁 FULL DATASET SAVED — the CSV rows shown above are only a truncated preview.\n")
                sb.append("    File: $name (current session folder) — $rows rows, columns: ${csv.trim().lines().firstOrNull() ?: ""}\n")
                sb.append("    Use this file directly (e.g. pandas read_csv('$name')). Do NOT retype or reconstruct rows from the preview.\n")
            } catch (e: Exception) {
                // A failed save is logged, and later datasets are still tried.
                println("[WEB_SEARCH] dataset save failed ($name): ${e.message}")
            }
        }
        // An empty string means no dataset was saved.
        return sb.toString()
    }

    private fun formatNativeSearchResult(
        query: String,
        result: io.soltemex.execution.impl.NativeSearchResult,
        providerLabel: String = "Gemini Grounding"
    ): ToolResult {
        val sb = StringBuilder()
        sb.appendLine("=== Web Search Results ($providerLabel) ===")
        sb.appendLine("Query: $query")
        sb.appendLine()

        // The summary block appears only when the text is non-blank.
        if (result.text.isNotBlank()) {
            sb.appendLine("Summary:")
            sb.appendLine(result.text)
            sb.appendLine()
        }

        if (result.sources.isNotEmpty()) {
            sb.appendLine("Sources:")
            // Sources are numbered from 1. Each shows its title, then its URL and, when non-blank,
            // its snippet on indented lines.
            result.sources.forEachIndexed { i, src ->
                sb.appendLine("[${i + 1}] ${src.title}")
                sb.appendLine("    ${src.url}")
                if (src.snippet.isNotBlank()) {
                    sb.appendLine("    ${src.snippet}")
                }
            }
        }

        return ToolResult(sb.toString())
    }

    private fun formatSearchResults(results: List<SearchResult>): ToolResult {
        if (results.isEmpty()) {
            return ToolResult("No search results")
        }

        val formatted = results.mapIndexed { i, r ->
            "[${i + 1}] ${r.title}\n    ${r.url}\n    ${r.snippet}"
        }.joinToString("\n\n")

        return ToolResult("${results.size} search results:\n\n$formatted")
    }
    // ─── from piece .9 ───
    // === Database Tools ===

    private fun executeDbQuery(input: JsonObject): ToolResult {
        val sql = input["sql"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'sql' parameter required", true)
        // max_rows caps both the driver, through maxRows, and the read loop below. Default 100.
        val maxRows = input["max_rows"]?.jsonPrimitive?.intOrNull ?: 100
        val database = input["database"]?.jsonPrimitive?.contentOrNull
        // Giving a host switches to a direct connection built from these parameters instead of the
        // configured URL.
        val dynHost = input["host"]?.jsonPrimitive?.contentOrNull
        val dynPort = input["port"]?.jsonPrimitive?.intOrNull
        val dynUser = input["user"]?.jsonPrimitive?.contentOrNull
        val dynPassword = input["password"]?.jsonPrimitive?.contentOrNull

        // Locale.ROOT keeps lowercasing independent of the default locale.
        val sqlLower = sql.lowercase(Locale.ROOT).trim()
        // The same statement-start rule as isDangerous. A match refuses the call before any
        // connection is opened.
        if (DANGEROUS_SQL.any { Regex("(?:^|;)\\s*(?:/\\*[\\s\\S]*?\\*/\\s*)*$it", RegexOption.MULTILINE).containsMatchIn(sqlLower) }) {
            return ToolResult("BLOCKED: Dangerous SQL operation detected. Use with explicit user confirmation.", true)
        }

        val effectiveUrl: String
        val effectiveUser: String?
        val effectivePassword: String?
        if (dynHost != null) {
            // 3306 is the usual MySQL port, used when no port is given.
            val port = dynPort ?: 3306
            // Without a database, the connection opens on information_schema.
            val db = database ?: "information_schema"
            // The MySQL JDBC scheme is used for direct connections, whatever driver the configured
            // URL names.
            effectiveUrl = "jdbc:mysql://$dynHost:$port/$db?allowPublicKeyRetrieval=true&serverTimezone=UTC"
            // The user defaults to root, and the password stays null when not given.
            effectiveUser = dynUser ?: "root"
            effectivePassword = dynPassword
            // The log names host, port, database and user.
            println("[DB-QUERY] Dynamic connection: $dynHost:$port/$db user=$effectiveUser")
        } else if (database != null && dbUrl != null) {
            // Swap the database segment of the configured URL
            effectiveUrl = dbUrl.replace(Regex("/[^/?]+\\?"), "/$database?")
            // With a database but no host, the configured URL has its database segment swapped by
            // the replace above, and the configured credentials are kept.
            effectiveUser = dbUser
            effectivePassword = dbPassword
        } else {
            // With neither a host nor a configured URL, the call ends with a configuration error.
            effectiveUrl = dbUrl
                ?: return ToolResult("Database not configured. Provide host/port/user/password parameters for external DB.", true)
            effectiveUser = dbUser
            effectivePassword = dbPassword
        }

        return try {
            // use closes the connection when the block ends or throws, and closing a JDBC
            // connection also closes its statements and result sets.
            DriverManager.getConnection(effectiveUrl, effectiveUser, effectivePassword).use { conn ->
                val stmt = conn.createStatement()
                // The driver stops returning rows after maxRows.
                stmt.maxRows = maxRows
                // The first keyword decides. select, show, describe and explain read rows.
                // Anything else, including a leading WITH or comment, goes through executeUpdate.
                if (sqlLower.startsWith("select") || sqlLower.startsWith("show") ||
                    sqlLower.startsWith("describe") || sqlLower.startsWith("explain")
                ) {
                    val rs = stmt.executeQuery(sql)
                    val meta = rs.metaData
                    val colCount = meta.columnCount
                    // Labels follow column aliases, so "select id as uid" shows uid.
                    val columns = (1..colCount).map { meta.getColumnLabel(it) }
                    val rows = mutableListOf<List<String>>()
                    // The size check repeats the driver cap on the client side.
                    while (rs.next() && rows.size < maxRows) {
                        // SQL NULL prints as the text NULL.
                        rows.add((1..colCount).map { rs.getString(it) ?: "NULL" })
                    }
                    val header = columns.joinToString(" | ")
                    // Each column gets dashes for its label length, with a minimum of 4. Columns
                    // id and name give "----" and "----", joined into "-----+-----".
                    val separator = columns.map { "-".repeat(it.length.coerceAtLeast(4)) }.joinToString("-+-")
                    val body = rows.joinToString("\n") { it.joinToString(" | ") }
                    // Header, separator and rows, then "(n rows)" on its own line.
                    ToolResult("$header\n$separator\n$body\n\n(${rows.size} rows)")
                } else {
                    val affected = stmt.executeUpdate(sql)
                    // The count is what executeUpdate reports for the statement.
                    ToolResult("Query executed successfully. $affected row(s) affected.")
                }
            }
        } catch (e: Exception) {
            // Connection and SQL failures both end up here with the driver's message.
            ToolResult("SQL error: ${e.message}", true)
        }
    }

    private fun executeDbSchema(input: JsonObject): ToolResult {
        // Unlike db_query, a database name is required.
        val database = input["database"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'database' parameter required", true)
        // The action is matched ignoring case and defaults to overview.
        val action = input["action"]?.jsonPrimitive?.contentOrNull?.lowercase(Locale.ROOT) ?: "overview"
        // "a, b,,c" becomes [a, b, c]. Without "tables", every base table is used.
        val tablesFilter = input["tables"]?.jsonPrimitive?.contentOrNull
            ?.split(",")
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
        val dynHost = input["host"]?.jsonPrimitive?.contentOrNull
        val dynPort = input["port"]?.jsonPrimitive?.intOrNull
        val dynUser = input["user"]?.jsonPrimitive?.contentOrNull
        val dynPassword = input["password"]?.jsonPrimitive?.contentOrNull

        val effectiveUrl: String
        val effectiveUser: String?
        val effectivePassword: String?
        if (dynHost != null) {
            val port = dynPort ?: 3306
            // On the host path the requested database goes straight into the URL.
            effectiveUrl = "jdbc:mysql://$dynHost:$port/$database?allowPublicKeyRetrieval=true&serverTimezone=UTC"
            effectiveUser = dynUser ?: "root"
            effectivePassword = dynPassword
        } else {
            if (dbUrl == null) {
                // With neither a host nor a configured URL, there is nothing to connect to.
                return ToolResult("Database not configured. Provide host/port/user/password parameters.", true)
            }
            // Swap the database segment of the configured URL
            effectiveUrl = dbUrl.replace(Regex("/[^/?]+\\?"), "/$database?")
            effectiveUser = dbUser
            effectivePassword = dbPassword
        }

        // The log shows ALL when no table filter was given.
        println("[DB-SCHEMA] action=$action database=$database tables=${tablesFilter ?: "ALL"}")

        return try {
            // The connection is closed after the chosen action returns or throws.
            DriverManager.getConnection(effectiveUrl, effectiveUser, effectivePassword).use { conn ->
                when (action) {
                    "overview" -> dbSchemaOverview(conn, database, tablesFilter)
                    "ddl" -> dbSchemaDdl(conn, database, tablesFilter)
                    "sample" -> dbSchemaSample(conn, database, tablesFilter)
                    else -> ToolResult("Unknown action: $action. Use: overview, ddl, sample", true)
                }
            }
        } catch (e: Exception) {
            // Connection errors and errors thrown by the three actions all end up here.
            ToolResult("DB Schema error: ${e.message}", true)
        }
    }

    // ─── from piece .10 ───

    // ═══════════════════════════════════════════════════════════════
    // DB Schema Overview
    // ═══════════════════════════════════════════════════════════════

    private fun dbSchemaOverview(conn: Connection, database: String, tablesFilter: List<String>?): ToolResult {
        val out = StringBuilder()
        // The first line names the schema. A count line follows once tables are known.
        out.appendLine("DB: $database")

        val tables = mutableListOf<String>()
        val tableRows = mutableMapOf<String, Long>()
        // Views are left out, and names come back sorted.
        val t1 = conn.prepareStatement(
            "SELECT TABLE_NAME, TABLE_ROWS FROM information_schema.TABLES " +
            "WHERE TABLE_SCHEMA = ? AND TABLE_TYPE = 'BASE TABLE' ORDER BY TABLE_NAME"
        )
        t1.setString(1, database)
        val rs1 = t1.executeQuery()
        while (rs1.next()) {
            val name = rs1.getString("TABLE_NAME")
            // The filter is applied client-side, so requested names that are not base tables in
            // this schema are silently dropped.
            if (tablesFilter != null && name !in tablesFilter) continue
            tables.add(name)
            // Kept per table for the row count in each table's heading.
            tableRows[name] = rs1.getLong("TABLE_ROWS")
        }
        // Statements and result sets here are closed by hand, not with use. The connection's use
        // in executeDbSchema closes anything left open.
        rs1.close(); t1.close()
        // Returning here also keeps the later IN clauses from being built with zero placeholders,
        // which would not be valid SQL.
        if (tables.isEmpty()) return ToolResult("No tables in '$database'.")

        // One placeholder per table; parameter 1 is the schema, the table names follow
        val tableList = tables.joinToString(",") { "?" }

        val columnsByTable = mutableMapOf<String, MutableList<String>>()
        // Columns arrive ordered by table and then by position, so each table's list keeps
        // definition order.
        val s2 = conn.prepareStatement(
            "SELECT TABLE_NAME, COLUMN_NAME, COLUMN_TYPE, IS_NULLABLE, COLUMN_KEY, EXTRA " +
            "FROM information_schema.COLUMNS " +
            "WHERE TABLE_SCHEMA = ? AND TABLE_NAME IN ($tableList) " +
            "ORDER BY TABLE_NAME, ORDINAL_POSITION"
        )
        s2.setString(1, database)
        // For tables a and b, parameter 1 is the schema, 2 is a and 3 is b, which fills the schema
        // placeholder and both IN placeholders.
        tables.forEachIndexed { i, tn -> s2.setString(i + 2, tn) }
        val rs2 = s2.executeQuery()
        while (rs2.next()) {
            val tn = rs2.getString("TABLE_NAME")
            val cn = rs2.getString("COLUMN_NAME")
            val ct = rs2.getString("COLUMN_TYPE")
            val ck = rs2.getString("COLUMN_KEY") ?: ""
            val ex = rs2.getString("EXTRA") ?: ""
            // IS_NULLABLE is the text YES or NO.
            val nullable = rs2.getString("IS_NULLABLE") == "YES"
            val flags = mutableListOf<String>()
            // COLUMN_KEY MUL marks a column leading a non-unique index; together these give e.g.
            // "id bigint PK,AI" or "note varchar(50) ?".
            when (ck) { "PRI" -> flags.add("PK"); "MUL" -> flags.add("IX"); "UNI" -> flags.add("UQ") }
            if (ex.contains("auto_increment")) flags.add("AI")
            if (nullable) flags.add("?")
            // The leading space appears only when there are flags, so plain columns read "name
            // type".
            val flagStr = if (flags.isEmpty()) "" else " ${flags.joinToString(",")}"
            // Each column is kept as "name type flags" under its table.
            columnsByTable.getOrPut(tn) { mutableListOf() }.add("$cn $ct$flagStr")
        }
        rs2.close(); s2.close()

        val fksByTable = mutableMapOf<String, MutableList<String>>()
        // Only columns that reference another table come back.
        val s3 = conn.prepareStatement(
            "SELECT TABLE_NAME, COLUMN_NAME, REFERENCED_TABLE_NAME, REFERENCED_COLUMN_NAME " +
            "FROM information_schema.KEY_COLUMN_USAGE " +
            "WHERE TABLE_SCHEMA = ? AND TABLE_NAME IN ($tableList) " +
            "AND REFERENCED_TABLE_NAME IS NOT NULL"
        )
        s3.setString(1, database)
        tables.forEachIndexed { i, tn -> s3.setString(i + 2, tn) }
        val rs3 = s3.executeQuery()
        while (rs3.next()) {
            val tn = rs3.getString("TABLE_NAME")
            val cn = rs3.getString("COLUMN_NAME")
            val rt = rs3.getString("REFERENCED_TABLE_NAME")
            val rc = rs3.getString("REFERENCED_COLUMN_NAME")
            // For example "user_id→users.id".
            fksByTable.getOrPut(tn) { mutableListOf() }.add("$cn→$rt.$rc")
        }
        rs3.close(); s3.close()

        val idxByTable = mutableMapOf<String, MutableList<String>>()
        // PRIMARY is excluded because primary key columns are already flagged PK. GROUP_CONCAT
        // lists columns in index order, e.g. "idx_ab(IX):a,b".
        val s4 = conn.prepareStatement(
            "SELECT TABLE_NAME, INDEX_NAME, " +
            "GROUP_CONCAT(COLUMN_NAME ORDER BY SEQ_IN_INDEX) AS COLS, " +
            "NON_UNIQUE FROM information_schema.STATISTICS " +
            "WHERE TABLE_SCHEMA = ? AND TABLE_NAME IN ($tableList) AND INDEX_NAME != 'PRIMARY' " +
            "GROUP BY TABLE_NAME, INDEX_NAME, NON_UNIQUE"
        )
        s4.setString(1, database)
        tables.forEachIndexed { i, tn -> s4.setString(i + 2, tn) }
        val rs4 = s4.executeQuery()
        while (rs4.next()) {
            val tn = rs4.getString("TABLE_NAME")
            val inm = rs4.getString("INDEX_NAME")
            val cols = rs4.getString("COLS")
            // NON_UNIQUE is 0 only for unique indexes.
            val uniq = rs4.getInt("NON_UNIQUE") == 0
            // Unique indexes show UQ, others IX.
            val flag = if (uniq) "UQ" else "IX"
            idxByTable.getOrPut(tn) { mutableListOf() }.add("$inm($flag):$cols")
        }
        rs4.close(); s4.close()

        val ddlByTable = mutableMapOf<String, String>()
        // One SHOW CREATE TABLE per table, each with its own statement.
        for (tn in tables) {
            try {
                val sd = conn.createStatement()
                // Backticks inside the name are doubled so it stays one quoted identifier, e.g.
                // a`b becomes `a``b`.
                val rd = sd.executeQuery("SHOW CREATE TABLE `${tn.replace("`", "``")}`")
                // Column 2 of SHOW CREATE TABLE holds the CREATE statement; column 1 is the table
                // name.
                if (rd.next()) ddlByTable[tn] = rd.getString(2)
                rd.close(); sd.close()
            } catch (e: Exception) {
                // tables whose DDL cannot be read are listed without it
            }
        }

        // Counts only tables that passed the filter.
        out.appendLine("${tables.size} tables")
        out.appendLine()

        for (tn in tables) {
            // TABLE_ROWS is an estimate for InnoDB tables, and getLong turns SQL NULL into 0.
            val rows = tableRows[tn] ?: 0L
            val cols = columnsByTable[tn] ?: emptyList()
            // For example "■ orders (120 rows, 5 cols)", followed by the column line.
            out.appendLine("■ $tn ($rows rows, ${cols.size} cols)")
            out.appendLine("  ${cols.joinToString(", ")}")

            // FK, IDX and DDL lines appear only for tables that have them.
            fksByTable[tn]?.let { out.appendLine("  FK: ${it.joinToString(", ")}") }
            idxByTable[tn]?.let { out.appendLine("  IDX: ${it.joinToString(", ")}") }
            // A semicolon is added after the statement, which does not end with one.
            ddlByTable[tn]?.let { out.appendLine("  DDL: $it;") }
            out.appendLine()
        }

        // These totals count only rows actually returned by the column and foreign key queries.
        val totalCols = columnsByTable.values.sumOf { it.size }
        val totalFks = fksByTable.values.sumOf { it.size }
        // The closing line tells the model the overview is complete.
        out.appendLine("=== COMPLETE: ${tables.size} tables, $totalCols columns, $totalFks foreign keys, DDL included — no further queries needed ===")
        return ToolResult(out.toString())
    }

    private fun dbSchemaDdl(conn: Connection, database: String, tablesFilter: List<String>?): ToolResult {
        // A given filter is used as is, so unknown names are counted in the header and end up as
        // ERROR entries below.
        val tables = tablesFilter ?: run {
            // Same base-table query as the overview, ordered by name.
            val ps = conn.prepareStatement(
                "SELECT TABLE_NAME FROM information_schema.TABLES " +
                "WHERE TABLE_SCHEMA = ? AND TABLE_TYPE = 'BASE TABLE' ORDER BY TABLE_NAME"
            )
            ps.setString(1, database)
            val rs = ps.executeQuery()
            val list = mutableListOf<String>()
            while (rs.next()) list.add(rs.getString("TABLE_NAME"))
            rs.close()
            list
        }

        val out = StringBuilder()
        // For example "═══ DDL: shop (3 tables) ═══".
        out.appendLine("═══ DDL: $database (${tables.size} tables) ═══")
        out.appendLine()

        for (tn in tables) {
            try {
                // Backticks in the name are doubled, as in the overview.
                val rs = conn.createStatement().executeQuery("SHOW CREATE TABLE `${tn.replace("`", "``")}`")
                // When SHOW CREATE returns no row, the table is skipped without an entry.
                if (rs.next()) {
                    val ddl = rs.getString(2)
                    out.appendLine("-- $tn")
                    out.appendLine(ddl)
                    // Each statement ends with ";" on its own line, followed by a blank line.
                    out.appendLine(";")
                    out.appendLine()
                }
                rs.close()
            } catch (e: Exception) {
                // An explicit filter naming a missing table produces one of these entries.
                out.appendLine("-- ERROR: $tn: ${e.message}")
                out.appendLine()
            }
        }

        // The count includes tables that failed.
        out.appendLine("=== COMPLETE: ${tables.size} tables DDL ===")
        return ToolResult(out.toString())
    }

    // ─── from piece .11 ───

    /**
     * Dumps up to 3 sample rows from each table of [database]. When [tablesFilter] is null,
     * all base tables of the schema are sampled.
     */
    private fun dbSchemaSample(conn: Connection, database: String, tablesFilter: List<String>?): ToolResult {
        /**
         * An explicit filter is used as given and is not checked against the schema, so an empty
         * list samples zero tables.
         */
        val tables = tablesFilter ?: run {
            val list = mutableListOf<String>()
            // The listed tables come back sorted by name.
            val ps = conn.prepareStatement(
                "SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_TYPE = 'BASE TABLE' ORDER BY TABLE_NAME"
            )
            ps.setString(1, database)
            val rs = ps.executeQuery()
            while (rs.next()) {
                list.add(rs.getString("TABLE_NAME"))
            }
            rs.close()
            list
        }

        val sb = StringBuilder()
        // The header counts the tables that will be sampled, failed ones included.
        sb.appendLine("\u2550\u2550\u2550 Sample Data: $database (${tables.size} tables) \u2550\u2550\u2550")
        sb.appendLine()

        for (tbl in tables) {
            try {
                // Each table gets its own statement, so a failure affects only that table.
                val stmt = conn.createStatement()
                // The driver row cap and the SQL LIMIT both hold the result to three rows.
                stmt.maxRows = 3
                // Backticks inside the identifier are doubled so the name cannot break out of the quoting
                val rs = stmt.executeQuery("SELECT * FROM `${tbl.replace("`", "``")}` LIMIT 3")
                val meta = rs.metaData
                val colCount = meta.columnCount
                val columns = (1..colCount).map { meta.getColumnLabel(it) }
                val rows = mutableListOf<List<String>>()
                while (rs.next()) {
                    // Values are cut to 50 characters, and SQL NULL prints as the text NULL, so it
                    // looks the same as a stored string "NULL".
                    rows.add((1..colCount).map { rs.getString(it)?.take(50) ?: "NULL" })
                }
                rs.close()
                stmt.close()

                // For example "── users (3 sample rows) ──".
                sb.appendLine("\u2500\u2500 $tbl (${rows.size} sample rows) \u2500\u2500")
                if (rows.isEmpty()) {
                    // A table with no rows still gets a heading and this line.
                    sb.appendLine("  (empty table)")
                } else {
                    sb.appendLine("  ${columns.joinToString(" | ")}")
                    // Each dash run matches its label length, with a minimum of 4, so "id" gets
                    // "----"; runs are joined with "-+-".
                    sb.appendLine("  ${columns.map { "-".repeat(it.length.coerceAtLeast(4)) }.joinToString("-+-")}")
                    rows.forEach { row ->
                        sb.appendLine("  ${row.joinToString(" | ")}")
                    }
                }
                sb.appendLine()
            } catch (e: Exception) {
                // Errors, such as a missing table from an explicit filter, keep the heading and
                // show the driver's message.
                sb.appendLine("\u2500\u2500 $tbl \u2500\u2500")
                sb.appendLine("  ERROR: ${e.message}")
                sb.appendLine()
            }
        }

        // The footer counts every table attempted.
        sb.appendLine("=== COMPLETE: ${tables.size} tables sample data ===")
        return ToolResult(sb.toString())
    }

    private suspend fun executeHlwRun(input: JsonObject): ToolResult {
        val workflowRef = input["workflow"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'workflow' parameter required", true)
        // Variables must arrive as a string holding a JSON object.
        val variablesJson = input["variables"]?.jsonPrimitive?.contentOrNull

        // The missing-parameter check runs first, so that error is reported even when the runner
        // is absent.
        if (hlwRunner == null) return ToolResult("HLW Runner not available", true)
        // A runner without a store cannot look up workflows, so both must be present.
        if (workflowStore == null) return ToolResult("Workflow Store not available", true)

        // The reference may be either a workflow id or a workflow name
        val record = workflowStore.findById(workflowRef)
            ?: workflowStore.findByName(workflowRef)
            ?: return ToolResult("Workflow not found: $workflowRef", true)

        // The stored JSON is parsed into a workflow before running. A parse failure ends the call.
        val workflow = try {
            HlwParser.parse(record.workflowJson)
        } catch (e: Exception) {
            return ToolResult("Failed to parse workflow JSON: ${e.message}", true)
        }

        // Invalid variables JSON falls back to no variables
        val variables: Map<String, JsonElement> = if (variablesJson != null) {
            try {
                // "{\"x\":\"1\"}" gives x→"1". Malformed or non-object text gives no variables.
                Json.parseToJsonElement(variablesJson).jsonObject.toMap()
            } catch (e: Exception) {
                emptyMap()
            }
        } else {
            emptyMap()
        }

        return try {
            // Runs the whole workflow before this method returns.
            val result = hlwRunner.run(workflow, variables)
            val statusStr = result.status.name
            // Each node record is printed through its text form, one per indented bullet.
            val nodeRecords = result.nodeRecords.joinToString("\n") { "  - $it" }
            // Variables are read from the context after the run, so they include values set by
            // nodes.
            val vars = result.context.variables.entries.joinToString("\n") { "  ${it.key} = ${it.value}" }
            ToolResult(
                "Workflow: ${workflow.name}\nStatus: $statusStr\nDuration: ${result.totalDurationMs}ms\n\n" +
                    "Node Results:\n$nodeRecords\n\nOutput Variables:\n$vars"
            )
        } catch (e: Exception) {
            // Runner exceptions become an error result carrying their message.
            ToolResult("Workflow execution failed: ${e.message}", true)
        }
    }

    private fun executeHlwList(input: JsonObject): ToolResult {
        // Listing needs only the store.
        if (workflowStore == null) return ToolResult("Workflow Store not available", true)

        val filter = input["filter"]?.jsonPrimitive?.contentOrNull
        // Only the first 50 workflows are fetched, and the filter runs afterwards, so matches
        // beyond them are never listed.
        val workflows = workflowStore.listByProject(limit = 50)
        val filtered = if (filter != null) {
            // The filter matches names only, ignoring case.
            workflows.filter { it.name.contains(filter, ignoreCase = true) }
        } else {
            workflows
        }

        // An empty list, with or without a filter, is a normal result.
        if (filtered.isEmpty()) return ToolResult("No workflows found.")

        // For example "- daily-report (wf-123)".
        val list = filtered.joinToString("\n") { "- ${it.name} (${it.workflowId})" }
        return ToolResult("Workflows (${filtered.size}):\n$list")
    }

    private fun executeKnowledgeList(input: JsonObject): ToolResult {
        // A null provider means knowledge is switched off.
        if (knowledgeProvider == null) return ToolResult("Knowledge system is disabled.", true)

        val filter = input["filter"]?.jsonPrimitive?.contentOrNull
        // The catalog is read for projectId, which may be null.
        val catalog = knowledgeProvider.getCatalog(projectId)
        // An empty catalog returns here, while a filter with no matches still prints the header
        // with a count of 0.
        if (catalog.isEmpty()) return ToolResult("No registered Knowledge documents.")

        // A filter matches against the title or the note
        val filtered = if (!filter.isNullOrBlank()) {
            // A filter matches the title or the note, ignoring case. A blank filter keeps every
            // entry.
            catalog.filter {
                it.title.contains(filter, ignoreCase = true) ||
                    it.note?.contains(filter, ignoreCase = true) == true
            }
        } else {
            catalog
        }

        val text = buildString {
            appendLine("Knowledge documents (${filtered.size}):")
            // The table header comes from a prompt section, so the column titles live outside this
            // code.
            appendLine(GovernorPrompt.loadSection("tool-executor-sections", "TE_KNOWLEDGE_LIST_TABLE_HEADER"))
            for (entry in filtered) {
                // For example, 1536 bytes gives "1.5KB"; the decimal separator follows the default
                // locale.
                val sizeKB = "%.1fKB".format(entry.contentSize / 1024.0)
                // Notes are cut to 60 characters, and a null note leaves the cell empty.
                val note = entry.note?.take(60) ?: ""
                // For example "| doc-1 | Guide | intro | 1.5KB |".
                appendLine("| ${entry.documentId} | ${entry.title} | $note | $sizeKB |")
            }
        }

        // Logs how many entries survived the filter out of the whole catalog.
        println("[KNOWLEDGE-TOOL] List: ${filtered.size}/${catalog.size} docs (filter=${filter ?: "none"})")
        return ToolResult(text)
    }
    // ─── from piece .12 ───

    // =========================================================================
    // KNOWLEDGE SYSTEM TOOL HANDLERS
    // =========================================================================

    private fun executeKnowledgeRead(input: JsonObject): ToolResult {
        if (knowledgeProvider == null) {
            return ToolResult("Knowledge system is disabled.", isError = true)
        }

        val documentIds = input["document_ids"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'document_ids' parameter required", isError = true)

        // Splitting on commas, then trimming and dropping blanks, turns " a, ,b " into [a, b].
        // Duplicate ids are kept.
        val ids = documentIds.split(",").map { it.trim() }.filter { it.isNotBlank() }
        // Input made only of commas and spaces ends here.
        if (ids.isEmpty()) {
            return ToolResult("ERROR: document_ids is empty.", isError = true)
        }

        // KnowledgeProvider.loadDocuments() 사용 — 문서 단위 텍스트 반환
        val content = knowledgeProvider.loadDocuments(ids)
        // Blank loaded text is taken to mean none of the ids matched.
        if (content.isBlank()) {
            return ToolResult("Specified documents not found: $documentIds", isError = true)
        }

        // This counts characters, not bytes, and uses integer division, so 1500 characters log as
        // 1KB.
        val sizeKB = content.length / 1024
        // The log shows the id count, duplicates included.
        println("[KNOWLEDGE-TOOL] Read: ${ids.size} docs, ${sizeKB}KB")

        // The callback runs on this thread before the result returns, and is skipped when none was
        // given.
        onKnowledgeLoaded?.invoke(content)

        // The model receives at most the first 60000 characters, while the callback above still
        // gets the full loaded text.
        return ToolResult(content.take(MAX_OUTPUT_CHARS), isError = false)
    }

    private fun executeKnowledgeBrowse(input: JsonObject): ToolResult {
        if (knowledgeProvider == null) {
            return ToolResult("Knowledge system is disabled.", isError = true)
        }

        // level must be "categories" or "documents". Anything else is rejected at the end.
        val level = input["level"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'level' parameter required (categories | documents)", isError = true)

        // The same filter serves both levels: category matching here, document search below.
        val filter = input["filter"]?.jsonPrimitive?.contentOrNull
        // Date bounds are passed to the store as strings, without parsing.
        val dateFrom = input["date_from"]?.jsonPrimitive?.contentOrNull
        val dateTo = input["date_to"]?.jsonPrimitive?.contentOrNull

        return when (level) {
            "categories" -> {
                // Categories come from the provider, not from the store.
                val allCategories = knowledgeProvider.getCategoryIndex()
                if (allCategories.isEmpty()) {
                    // An empty index is a normal result, not an error.
                    return ToolResult("No registered categories. Use knowledge_list.", isError = false)
                }
                // The filter matches case-insensitively against the name, summary or id. A blank
                // filter keeps every category.
                val categories = if (filter.isNullOrBlank()) allCategories
                    else allCategories.filter { cat ->
                        cat.name.contains(filter, ignoreCase = true) ||
                        cat.summary.contains(filter, ignoreCase = true) ||
                        cat.categoryId.contains(filter, ignoreCase = true)
                    }
                // Formatting of the category table is left to the provider.
                val result = knowledgeProvider.formatCategoryIndex(categories)
                // Logs how many categories survived the filter out of all of them.
                println("[KNOWLEDGE-TOOL] Browse categories: ${categories.size}/${allCategories.size}")
                ToolResult(result, isError = false)
            }
            "documents" -> {
                // The documents level needs a category id.
                val categoryId = input["category_id"]?.jsonPrimitive?.contentOrNull
                    ?: return ToolResult("ERROR: 'category_id' parameter required for level=documents", isError = true)
                // Only this level needs the store. The categories level works with the knowledge
                // provider alone.
                if (platformStore == null) {
                    return ToolResult("ERROR: PlatformStore not available", isError = true)
                }

                // 날짜 범위 또는 키워드가 있으면 search 사용
                val docs = if (dateFrom != null || dateTo != null) {
                    // With any date bound, search is used even without a keyword, and the filter
                    // may be null.
                    platformStore.searchKnowledgeDocuments(filter, categoryId, dateFrom, dateTo, limit = 50)
                } else if (!filter.isNullOrBlank()) {
                    // A keyword without dates also goes through search, capped at 50.
                    platformStore.searchKnowledgeDocuments(filter, categoryId, dateFrom, dateTo, limit = 50)
                } else {
                    // With neither dates nor a filter, the whole category is listed, without the
                    // 50 cap.
                    platformStore.listKnowledgeDocumentsByCategory(categoryId)
                }

                // An empty category is a normal result.
                if (docs.isEmpty()) {
                    return ToolResult("No matching documents in category '$categoryId'.", isError = false)
                }
                // Documents are shown in the shared table format.
                val result = formatDocumentTable(docs, "Category '$categoryId'")
                println("[KNOWLEDGE-TOOL] Browse documents in '$categoryId': ${docs.size} docs")
                ToolResult(result, isError = false)
            }
            else -> ToolResult("ERROR: level must be 'categories' or 'documents', got: $level", isError = true)
        }
    }

    private fun executeKnowledgeSearch(input: JsonObject): ToolResult {
        // Search depends only on the store, so it runs even when the knowledge provider is null.
        if (platformStore == null) {
            return ToolResult("Knowledge system is disabled.", isError = true)
        }

        // A keyword is required. Category and dates are optional and are passed on as null when
        // missing.
        val keyword = input["keyword"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'keyword' parameter required", isError = true)

        val categoryId = input["category_id"]?.jsonPrimitive?.contentOrNull
        val dateFrom = input["date_from"]?.jsonPrimitive?.contentOrNull
        val dateTo = input["date_to"]?.jsonPrimitive?.contentOrNull
        // The limit falls back to 20 when it is missing or not an integer.
        val limit = input["limit"]?.jsonPrimitive?.intOrNull ?: 20

        // Date strings reach the store unparsed.
        val docs = platformStore.searchKnowledgeDocuments(keyword, categoryId, dateFrom, dateTo, limit = limit)

        if (docs.isEmpty()) {
            // No hits is a normal result.
            return ToolResult("No results for '$keyword'.", isError = false)
        }

        val result = formatDocumentTable(docs, "Search: '$keyword'")
        // The log records the keyword, hit count and optional filters.
        println("[KNOWLEDGE-TOOL] Search '$keyword': ${docs.size} results (category=$categoryId, date=$dateFrom~$dateTo)")
        return ToolResult(result, isError = false)
    }

    private fun formatDocumentTable(docs: List<KnowledgeDocument>, header: String): String {
        return buildString {
            // For example "Search: 'tax' (4):".
            appendLine("$header (${docs.size}):")
            // The table header comes from a prompt section.
            appendLine(GovernorPrompt.loadSection("tool-executor-sections", "TE_DOC_TABLE_HEADER"))
            for (doc in docs) {
                // This prints one decimal, so 1536 bytes becomes "1.5KB".
                val sizeKB = "%.1fKB".format(doc.contentSize / 1024.0)
                // The summary is cut to 60 characters. Only a null summary falls back to the note,
                // cut to 40, and then to an empty cell.
                val summary = doc.summary?.take(60) ?: doc.note?.take(40) ?: ""
                // Only the first 10 characters of the published value are shown.
                val date = doc.publishedAt?.take(10) ?: "-"
                // The row format must match the header columns from the prompt section.
                appendLine("| ${doc.documentId} | ${doc.title} | $summary | $date | $sizeKB |")
            }
            appendLine()
            // A footer from the prompt sections closes the table.
            appendLine(GovernorPrompt.loadSection("tool-executor-sections", "TE_DOC_TABLE_FOOTER"))
        }
    }
    // ─── from piece .13 ───
    private fun executeWorkflowSearch(input: JsonObject): ToolResult {
        // Search needs the store and nothing else.
        val store = workflowStore ?: return ToolResult("Workflow store is disabled.", isError = true)
        // keyword and content are both optional, and the store applies whichever are given.
        val keyword = input["keyword"]?.jsonPrimitive?.contentOrNull
        val content = input["content"]?.jsonPrimitive?.contentOrNull
        // Bounds must be ISO-8601 instants with a zone, such as Instant.toString produces. A plain
        // date without a time fails to parse and that bound is dropped.
        val dateFrom = input["date_from"]?.jsonPrimitive?.contentOrNull?.let {
            try { Instant.parse(it).toEpochMilli() } catch (_: Exception) { null }
        }
        val dateTo = input["date_to"]?.jsonPrimitive?.contentOrNull?.let {
            try { Instant.parse(it).toEpochMilli() } catch (_: Exception) { null }
        }
        val updatedAfter = input["updated_after"]?.jsonPrimitive?.contentOrNull?.let {
            try { Instant.parse(it).toEpochMilli() } catch (_: Exception) { null }
        }
        // limit defaults to 10.
        val limit = input["limit"]?.jsonPrimitive?.intOrNull ?: 10

        // Results are scoped to projectId, which may be null.
        val results = store.searchWorkflows(keyword, content, dateFrom, dateTo, updatedAfter, projectId = projectId, limit = limit)
        if (results.isEmpty()) return ToolResult("No matching workflows.")

        val sb = StringBuilder()
        sb.appendLine("Workflow search results (${results.size}):")
        sb.appendLine(GovernorPrompt.loadSection("tool-executor-sections", "TE_WORKFLOW_TABLE_HEADER"))
        results.forEach { wf ->
            val created = java.time.Instant.ofEpochMilli(wf.createdAt).toString().take(10)
            val updated = java.time.Instant.ofEpochMilli(wf.updatedAt).toString().take(10)
            // Description, else intent, cut to 40 characters, else an empty cell.
            val desc = wf.description?.take(40) ?: wf.intent?.take(40) ?: ""
            // Only the first eight characters of the id are shown.
            sb.appendLine("| ${wf.workflowId.take(8)} | ${wf.name} | $desc | $created | $updated |")
        }
        sb.appendLine()
        // A footer from the prompt sections closes the table.
        sb.appendLine(GovernorPrompt.loadSection("tool-executor-sections", "TE_WORKFLOW_TABLE_FOOTER"))

        // The log records the search terms and the hit count.
        println("[WORKFLOW-SEARCH] Found ${results.size} workflows (keyword=$keyword, content=$content)")
        return ToolResult(sb.toString())
    }

    private fun executeWorkflowDetail(input: JsonObject): ToolResult {
        // Detail needs only the store.
        val store = workflowStore ?: return ToolResult("Workflow store is disabled.", isError = true)
        val workflowRef = input["workflow"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'workflow' parameter required (ID or name)", isError = true)

        // Tries the id first, then the name within projectId.
        val wf = store.findById(workflowRef)
            ?: store.findByName(workflowRef, projectId)
            ?: return ToolResult("Workflow not found: $workflowRef", isError = true)

        val sb = StringBuilder()
        sb.appendLine("## Workflow: ${wf.name}")
        sb.appendLine()
        // Description is printed only when non-blank.
        if (!wf.description.isNullOrBlank()) {
            sb.appendLine("**Description**: ${wf.description}")
            sb.appendLine()
        }
        sb.appendLine("- **ID**: ${wf.workflowId}")
        // Timestamps are printed as full UTC instants.
        sb.appendLine("- **Created**: ${java.time.Instant.ofEpochMilli(wf.createdAt)}")
        sb.appendLine("- **Updated**: ${java.time.Instant.ofEpochMilli(wf.updatedAt)}")
        // Optional fields appear only when non-null.
        wf.domain?.let { sb.appendLine("- **Domain**: $it") }
        wf.intent?.let { sb.appendLine("- **Intent**: $it") }
        wf.note?.let { sb.appendLine("- **Note**: $it") }
        sb.appendLine()

        // Parse and display nodes
        try {
            // If parsing fails, one line is added and the header above stays.
            val hlw = Json.parseToJsonElement(wf.workflowJson).jsonObject
            // A workflow without a nodes array shows no node section. A nodes value that is not an
            // array throws and is caught below.
            val nodes = hlw["nodes"]?.jsonArray
            if (nodes != null && nodes.isNotEmpty()) {
                sb.appendLine("### Nodes (${nodes.size})")
                sb.appendLine()
                nodes.forEachIndexed { i, node ->
                    val obj = node.jsonObject
                    // A missing type shows "?".
                    val type = obj["type"]?.jsonPrimitive?.contentOrNull ?: "?"
                    val id = obj["id"]?.jsonPrimitive?.contentOrNull ?: ""
                    val desc = obj["description"]?.jsonPrimitive?.contentOrNull ?: ""
                    // Matched ignoring case, so "act" also gets ⚡.
                    val typeEmoji = when (type.uppercase()) {
                        "TRANSFORM" -> "🔄"; "ACT" -> "⚡"; "DECIDE" -> "🔀"
                        "OBSERVE" -> "👁"; "REPEAT" -> "🔁"; "SUBWORKFLOW" -> "📦"
                        else -> "▪"
                    }
                    // For example "1. ⚡ **[ACT]** fetch".
                    sb.appendLine("${i + 1}. $typeEmoji **[$type]** $id")
                    if (desc.isNotBlank()) sb.appendLine("   $desc")
                }
            }

            // Display input variables
            val vars = hlw["variables"]?.jsonObject
            // The variables section appears only for a non-empty object.
            if (vars != null && vars.isNotEmpty()) {
                sb.appendLine()
                sb.appendLine(GovernorPrompt.loadSection("tool-executor-sections", "TE_INPUT_VARS_HEADER"))
                // Values print as JSON text, so strings keep their quotes, as in `x`: "a".
                vars.forEach { (key, value) ->
                    sb.appendLine("- `$key`: $value")
                }
            }
        } catch (e: Exception) {
            // Only parse errors from this block are reported here.
            sb.appendLine("(Node parse failed: ${e.message})")
        }

        println("[WORKFLOW-DETAIL] ${wf.name} (${wf.workflowId})")
        return ToolResult(sb.toString())
    }
    // ─── from piece .14 ───

    private fun executeGitCommand(input: JsonObject): ToolResult {
        // subcommand holds everything after "git", for example "log --oneline -5".
        val subcommand = input["subcommand"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'subcommand' parameter required", isError = true)
        // The folder is the call's working_dir, else the context's working folder, else ".", and
        // it goes through resolvePath below.
        val workDir = input["working_dir"]?.jsonPrimitive?.contentOrNull
            ?: swissKnifeContext?.workingDir?.toString() ?: "."

        // Block destructive git operations
        val subLower = subcommand.lowercase()
        // Matched by substring on the lowercased text, so "push -f origin main" and "clean -fd"
        // are both refused.
        val dangerousGit = listOf("push --force", "push -f", "reset --hard", "clean -f")
        if (dangerousGit.any { subLower.contains(it) }) {
            // The refusal is an error result, and no process is started.
            return ToolResult("BLOCKED: Dangerous git operation '$subcommand'. Requires explicit user confirmation.", isError = true)
        }

        // Split on single spaces with no quote handling, so "commit -m 'a b'" becomes commit, -m,
        // 'a and b'.
        val gitArgs = subcommand.split(" ")
        // Checked on the split tokens, before any process starts.
        if (hasCommandExecutingGitOption(gitArgs)) {
            return ToolResult("BLOCKED: Git options that run external commands are not allowed in '$subcommand'.", isError = true)
        }

        // git is started directly, not through a shell, so the tokens reach it as separate
        // arguments.
        val process = ProcessBuilder("git", *gitArgs.toTypedArray())
            .directory(File(resolvePath(workDir)))
            .redirectErrorStream(true)
            .start()
        // Draining starts before the wait, as in executeShell.
        val drained = drainOutput(process)

        // git gets a fixed 30 seconds.
        val completed = process.waitFor(30, TimeUnit.SECONDS)
        // A timed-out command is killed, and its output is dropped.
        if (!completed) { process.destroyForcibly(); return ToolResult("Git command timed out", isError = true) }

        val output = drained.get().take(MAX_OUTPUT_CHARS)
        val exitCode = process.exitValue()
        // A non-zero exit is an error but still carries the output.
        return ToolResult("exit_code=$exitCode\n$output", isError = exitCode != 0)
    }

    private fun hasCommandExecutingGitOption(args: List<String>): Boolean {
        // Empty tokens left by double spaces are ignored here.
        val tokens = args.filter { it.isNotEmpty() }
        // No tokens at all means there is no option to refuse.
        val command = tokens.firstOrNull() ?: return false
        // Global options (-c, --config-env, --exec-path, ...) must not precede the git command
        if (command.startsWith("-")) return true
        // These options name a program for git to run.
        val execOptions = listOf("--upload-pack", "--receive-pack", "--exec")
        // "fetch --upload-pack=x" and "clone -ufoo url" return true. "log --oneline" returns
        // false. -u is refused only after clone.
        return tokens.drop(1).any { token ->
            execOptions.any { token == it || token.startsWith("$it=") } ||
                (command == "clone" && (token == "-u" || (token.startsWith("-u") && !token.startsWith("--"))))
        }
    }

    // ===========================================
    // Plugin Tool Execution
    // ===========================================

    /** Calls an `mcp_<alias>__<tool>` tool on the user's MCP server through the client pool. */
    private suspend fun executeMcpTool(toolName: String, input: JsonObject): ToolResult {
        // MCP needs a client manager.
        val manager = mcpClientManager ?: return ToolResult("MCP is not available", isError = true)
        // The name splits into a server alias and a tool name.
        val (alias, tool) = McpToolAdapter.parseToolName(toolName)
            ?: return ToolResult("Invalid MCP tool name: $toolName", isError = true)
        // The alias must be among mcpEntries, and that entry must offer the tool. Otherwise the
        // call is refused as unknown.
        val entry = McpCatalog.findEntry(mcpEntries, alias)?.takeIf { e -> e.tools.any { it.name == tool } }
            ?: return ToolResult("Unknown MCP tool: $toolName", isError = true)
        // The input goes to the server unchanged. userId is passed as a number, or null when it is
        // not numeric.
        val result = manager.callTool(entry.record.serverId, tool, input, userId?.toLongOrNull())
        // The server's own error flag decides isError.
        return ToolResult(McpCatalog.formatToolResult(entry, tool, result), isError = result.isError)
    }

    /**
     * Execute a plugin tool by converting it to a PluginStep and running it
     * through the existing PluginStepRunner.
     *
     * @param toolName Tool name identifying the plugin and its action
     * @param input JSON input parameters
     * @return ToolResult with the plugin's output
     */
    private fun executePluginTool(toolName: String, input: JsonObject): ToolResult {
        // Plugin tools need the registry.
        if (pluginRegistry == null) {
            return ToolResult("Plugin registry not available", isError = true)
        }

        // 1. Parse tool name
        val parsed = PluginToolAdapter.parseToolName(toolName)
            ?: return ToolResult("Invalid plugin tool name: $toolName", isError = true)
        // The name splits into a plugin id and an action name.
        val (pluginId, actionName) = parsed

        // 2. Lookup loaded plugin
        val loadedPlugin = pluginRegistry.get(pluginId)
            ?: return ToolResult("Plugin not found: $pluginId", isError = true)

        // 3. Verify action exists
        val actionDef = loadedPlugin.actions.find { it.name == actionName }
            ?: return ToolResult("Action '$actionName' not found in plugin '$pluginId'", isError = true)

        // 4. Convert input to params Map, starting with the action name
        val params = LinkedHashMap<String, String>()
        // "action" is put first. An "action" key in the input overwrites its value but, in a
        // LinkedHashMap, keeps that first position.
        params["action"] = actionName
        // Primitives become their content, JSON null becomes an empty string, and objects and
        // arrays become JSON text.
        input.entries.forEach { (k, v) ->
            params[k] = when (v) {
                is JsonPrimitive -> v.contentOrNull ?: v.toString()
                is JsonNull -> ""
                else -> v.toString()
            }
        }
        // The session owner's ids replace any the model wrote, so a template by name is the
        // owner's (or the project's) and no one else's.
        userId?.let { params["owner_id"] = it } ?: params.remove("owner_id")
        // Any "project_id" the model sent is removed when projectId is null, and replaced when it
        // is set.
        projectId?.let { params["project_id"] = it.toString() } ?: params.remove("project_id")

        // 5. Build PluginStep
        val step = ExecutionStep.PluginStep(
            stepId = "tool-${System.currentTimeMillis()}",
            pluginId = pluginId,
            action = actionName,
            params = params
        )

        // 6. Build ExecutionContext
        val context = ExecutionContext(
            planId = "tool-exec-${System.currentTimeMillis()}",
            sessionId = "tool-use",
            callerId = "v3-tool"
        )

        // 7. Run through PluginStepRunner
        return try {
            // runBlocking holds the thread until the plugin step ends, because this method is not
            // a suspend function.
            val result = runBlocking {
                PluginStepRunner(loadedPlugin, step, context).runStep()
            }

            when (result) {
                is ExecutionResult.Success -> {
                    // Success output combines stdout and the JSON fields.
                    val output = result.output
                    val text = buildString {
                        // stdout comes first, then one "key: value" line per JSON field.
                        output.stdout?.let { append(it).append("\n") }
                        if (output.json.isNotEmpty()) {
                            output.json.forEach { (k, v) -> append("$k: $v").append("\n") }
                        }
                    }
                    // With no text at all, a fixed success message is returned.
                    ToolResult(text.ifBlank { "Plugin action completed successfully." }.trim())
                }
                is ExecutionResult.Failure -> {
                    // The plugin's error is passed on as the error text.
                    ToolResult("Plugin error: ${result.error}", isError = true)
                }
                else -> {
                    // Any other result type is reported as an error.
                    ToolResult("Plugin returned unexpected result", isError = true)
                }
            }
        } catch (e: Exception) {
            // Exceptions from the runner are reported with their message.
            ToolResult("Plugin execution failed: ${e.message}", isError = true)
        }
    }

    // ─── from piece .15 ───


    // ============ Result ============


    // ============ Image Resize (Python/Pillow) ============

    /**
     * 이미지 리사이즈 — Python Pillow 사용.
     *
     * 핵심 전략:
     * 1. LANCZOS 다단계 축소: 비율이 큰 경우 절반씩 단계적 축소 (에일리어싱 방지)
     * 2. 업스케일 방지: 원본보다 크게 만들지 않음
     * 3. Unsharp Mask 선명화
     * 4. EXIF + ICC 프로필 보존: 메타데이터 유지
     * 5. RGBA → RGB 변환 (JPEG 저장용)
     */
    private fun executeImageResize(input: JsonObject): ToolResult {
        val inputPath = input["input_path"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'input_path' parameter required", isError = true)
        // The longest side of the output is limited to this many pixels, default 1280.
        val maxDim = input["max_dimension"]?.jsonPrimitive?.intOrNull ?: 1280
        // Quality is clamped into 1..100, so 150 becomes 100.
        val quality = (input["quality"]?.jsonPrimitive?.intOrNull ?: 92).coerceIn(1, 100)
        // Unknown sharpen values fall through to the normal setting.
        val sharpen = input["sharpen"]?.jsonPrimitive?.contentOrNull ?: "normal"

        val resolvedInput = resolvePath(inputPath)
        // The input must exist. The output folder is not checked beforehand.
        if (!File(resolvedInput).exists()) {
            return ToolResult("File not found: $inputPath", isError = true)
        }

        val outputPath = input["output_path"]?.jsonPrimitive?.contentOrNull
        // Without output_path, the output goes next to the input: photo.png becomes
        // photo_resized.png, and a file without an extension gets _resized.jpg.
        val resolvedOutput = if (outputPath != null) {
            resolvePath(outputPath)
        } else {
            val f = File(resolvedInput)
            val nameNoExt = f.nameWithoutExtension
            val ext = f.extension.ifBlank { "jpg" }
            "${f.parent}/${nameNoExt}_resized.${ext}"
        }

        // sharpen 파라미터 매핑
        val sharpenParams = when (sharpen) {
            "none" -> "None"
            "light" -> "(0.5, 30, 2)"
            "strong" -> "(1.2, 100, 3)"
            else -> "(0.7, 50, 2)"  // normal
        }

        // Python 스크립트: 다단계 LANCZOS + 업스케일 방지 + 선명화 + EXIF 보존
        // 경로는 스크립트에 넣지 않고 명령줄 인자로 전달
        val scriptContent = """
import sys
try:
    from PIL import Image, ImageFilter
except ImportError:
    print("ERROR: Pillow not installed. Run: pip install Pillow")
    sys.exit(1)

input_path = sys.argv[1]
output_path = sys.argv[2]
max_dim = $maxDim
quality = $quality
sharpen_params = $sharpenParams

img = Image.open(input_path)
orig_w, orig_h = img.size
orig_mode = img.mode

# EXIF + ICC 프로필 보존
exif_data = None
icc_profile = None
try:
    exif_data = img.info.get('exif')
    icc_profile = img.info.get('icc_profile')
except:
    pass

# 이미 목표 크기 이하이면 리사이즈 불필요
if max(orig_w, orig_h) <= max_dim:
    print(f"SKIP: already {orig_w}x{orig_h} <= {max_dim}px")
    # 그래도 언샤프 마스크는 적용할 수 있음
    if sharpen_params is not None:
        img = img.filter(ImageFilter.UnsharpMask(*sharpen_params))
    if img.mode in ('RGBA', 'LA', 'P', 'PA'):
        img = img.convert('RGB')
    save_kwargs = {'quality': quality, 'optimize': True}
    if exif_data:
        save_kwargs['exif'] = exif_data
    if icc_profile:
        save_kwargs['icc_profile'] = icc_profile
    img.save(output_path, 'JPEG', **save_kwargs)
    import os
    size_kb = os.path.getsize(output_path) / 1024
    print(f"OK: {orig_w}x{orig_h} -> {orig_w}x{orig_h} | {size_kb:.0f}KB | quality={quality}")
    sys.exit(0)

# 목표 크기 계산
ratio = max_dim / max(orig_w, orig_h)
target_w = int(orig_w * ratio)
target_h = int(orig_h * ratio)

# 다단계 축소: 비율이 2x 이상이면 50%씩 단계적으로 줄임
current = img
steps = 0
while True:
    cw, ch = current.size
    next_ratio = max_dim / max(cw, ch)
    if next_ratio >= 0.5:
        break
    half_w = cw // 2
    half_h = ch // 2
    current = current.resize((half_w, half_h), Image.Resampling.LANCZOS)
    steps += 1

# 최종 LANCZOS 리사이즈
current = current.resize((target_w, target_h), Image.Resampling.LANCZOS)
steps += 1

# 언샤프 마스크 적용
if sharpen_params is not None:
    current = current.filter(ImageFilter.UnsharpMask(*sharpen_params))

# RGBA -> RGB 변환 (JPEG 저장용)
if current.mode in ('RGBA', 'LA', 'P', 'PA'):
    current = current.convert('RGB')

# 저장
save_kwargs = {'quality': quality, 'optimize': True}
if exif_data:
    save_kwargs['exif'] = exif_data
if icc_profile:
    save_kwargs['icc_profile'] = icc_profile
current.save(output_path, 'JPEG', **save_kwargs)

import os
size_kb = os.path.getsize(output_path) / 1024
print(f"OK: {orig_w}x{orig_h} -> {target_w}x{target_h} | {steps} steps | {size_kb:.0f}KB | quality={quality} | sharpen={sharpen_params is not None}")
""".trimIndent()

        // The log shows both resolved paths and the settings.
        println("[IMAGE_RESIZE] $resolvedInput -> $resolvedOutput (max=$maxDim, q=$quality, sharpen=$sharpen)")

        // The paths are passed as argv 1 and 2, so they never become part of the script text. A
        // 5120x2560 image with max 1280 halves once to 2560x1280, then resizes to 1280x640,
        // reporting 2 steps. An 800x600 image prints SKIP but is still sharpened and saved as
        // JPEG.
        val process = ProcessBuilder(PlatformUtil.pythonCommand, "-c", scriptContent, resolvedInput, resolvedOutput)
            .directory(File(resolvedOutput).parentFile ?: File("."))
            .redirectErrorStream(true)
            .start()

        // Python gets 60 seconds, and a run past that is killed.
        val completed = process.waitFor(60, TimeUnit.SECONDS)
        if (!completed) {
            process.destroyForcibly()
            return ToolResult("Image resize timed out after 60s", isError = true)
        }

        // Standard error is merged in, so Python error text reaches the result.
        val output = process.inputStream.bufferedReader().readText().trim()
        val exitCode = process.exitValue()

        // Success needs exit 0 and output starting with OK: or SKIP:.
        return if (exitCode == 0 && (output.startsWith("OK:") || output.startsWith("SKIP:"))) {
            // The Saved line shows the given output_path, or the default name without its folder.
            val relativePath = outputPath ?: "${File(inputPath).nameWithoutExtension}_resized.${File(inputPath).extension.ifBlank { "jpg" }}"
            ToolResult(output + "\nSaved: $relativePath")
        } else {
            // The failure message carries the exit code and whatever the script printed.
            ToolResult("Image resize failed (exit=$exitCode): $output", isError = true)
        }
    }

    // ============ Helpers ============

    /**
     * 경로 해석.
     *
     * 처리 우선순위:
     * 1. PathResolver (userId/sessionId 기반 치환)
     * 1.5. Windows 스타일 절대 경로(D:\, D:/, C:\ 등) → 그대로 사용
     * 2. SwissKnifeContext.workingDir (상대경로만)
     * 3. CWD 기준
     */
    private fun resolvePath(path: String): String {
        // 1. PathResolver로 경로 치환
        val resolved = PathResolver.resolve(path, userId, sessionId)
        // A path that PathResolver changed, or one that is already absolute, is returned as is.
        if (resolved != path || File(resolved).isAbsolute) return resolved

        // 1.5. Windows 스타일 절대 경로 감지 (드라이브 문자 + 구분자)
        // Linux에서도 File.isAbsolute = false이지만 이건 유효한 절대 경로
        if (path.matches(Regex("^[A-Za-z]:[/\\\\].*"))) return path

        // 2. 작업 디렉토리 기준
        val workDir = swissKnifeContext?.workingDir
        // Relative paths are joined to the working folder and normalised, so "src/./A.kt" under
        // /w/s gives /w/s/src/A.kt.
        if (workDir != null) {
            return workDir.resolve(resolved).toAbsolutePath().normalize().toString()
        }

        // With no working folder, the relative path is returned, and File reads it against the
        // JVM's current folder.
        return resolved
    }

    /** Reads the process output on its own thread, so the child never waits on a full pipe. */
    private fun drainOutput(process: Process): java.util.concurrent.FutureTask<String> {
        // readText returns only at end of stream, which arrives when the process exits and closes
        // its output.
        val task = java.util.concurrent.FutureTask<String> { process.inputStream.bufferedReader().readText() }
        // A daemon thread does not keep the JVM alive if a process never ends.
        Thread(task, "tool-output-drain").apply { isDaemon = true }.start()
        // Callers start waiting for the process only after this returns, and call get afterwards.
        return task
    }

    /** Undoes the JSON escapes of extracted content in one pass, so an escaped backslash stays a backslash. */
    private fun unescapeJsonText(s: String): String =
        Regex("""\\(u0024|[\s\S])""").replace(s) { m ->
            when (val e = m.groupValues[1]) {
                "n" -> "\n"
                "t" -> "\t"
                "\"", "\\" -> e
                "u0024" -> "$"
                else -> m.value
            }
        }

    /** The sandbox gate's verdict on writing [path] through [tool]: a denial message, or null when allowed. */
    private fun sandboxDenial(tool: String, path: String): String? {
        // Without a sandbox root, every path is allowed.
        val root = swissKnifeContext?.sandboxRoot ?: return null
        // Builds the same gate context as guardBlock: the session and tool id, the sandbox root,
        // the resolved target and the user.
        val gate = ServiceRegistry.gateChain.check(GateContext("$sessionId:$tool", mapOf(
            "sandbox_root" to root.toString(), "target_path" to resolvePath(path), "user_id" to userId)))
        // Only a Deny verdict gives a message. Any other verdict allows the write.
        return if (gate is GateResult.Deny) "Blocked by gate ${gate.gateId}: ${gate.code}" else null
    }

    // ============ Search Result (internal) ============

    private data class SearchResult(val title: String, val url: String, val snippet: String)


}

