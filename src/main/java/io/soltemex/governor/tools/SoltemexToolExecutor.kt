package io.soltemex.governor.tools

import io.soltemex.dacs.DACSRiskLevel
import io.soltemex.dacs.SemanticRiskClassifier
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.swissknife.SwissKnifeContext
import io.soltemex.governor.KnowledgeProvider
import io.soltemex.governor.routine.RoutineRunner
import io.soltemex.hlw.runner.HlwRunner
import io.soltemex.hlw.store.WorkflowStore
import io.soltemex.knowledge.KnowledgePipeline
import io.soltemex.platform.store.PlatformStore
import io.soltemex.plugin.PluginRegistry
import io.soltemex.websource.WebSourceRegistry
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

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
    private val sessionId: String? = null
) {
    /**
     * SwissKnifeContext 생성
     *
     * 우선순위: 생성자 주입 userId/sessionId > systemPrompt 파싱 > "default".
     */
    private fun buildContext(systemPrompt: String): SwissKnifeContext {
        // 생성자 주입 값이 있으면 즉시 사용 (1순위)
        if (userId != null && sessionId != null) {
            return SwissKnifeContext(
                userId = userId,
                sessionId = sessionId,
                llmProvider = llmProvider,
                _knowledgePipeline = knowledgePipeline
            )
        }
        // systemPrompt 에서 "UID:xxx SID:yyy" 패턴 파싱 (2순위)
        val uid = userId
            ?: Regex("""UID:(\S+)""").find(systemPrompt)?.groupValues?.get(1)
            ?: "default"
        val sid = sessionId
            ?: Regex("""SID:(\S+)""").find(systemPrompt)?.groupValues?.get(1)
            ?: "default"
        return SwissKnifeContext(
            userId = uid,
            sessionId = sid,
            llmProvider = llmProvider,
            _knowledgePipeline = knowledgePipeline
        )
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Dangerous Command Detection
    // ═══════════════════════════════════════════════════════════════════════

    companion object {
        private val DANGEROUS_PATTERNS = listOf(
            "rm -rf /", "rm -rf ~", "rm -rf /*", "mkfs", "dd if=",
            "> /dev/sd", ":(){ :|:& };:", "chmod -R 777 /", "chown -R",
            "format-volume", "clear-disk"
        )
        /** db_query 파괴적 SQL 패턴 */
        private val DANGEROUS_SQL = listOf(
            "drop table", "drop database", "truncate", "delete from"
        )
        private const val MAX_OUTPUT_CHARS = 60_000
        private const val DEFAULT_TIMEOUT_MS = 30_000L
        private const val MAX_TIMEOUT_MS = 300_000L
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Main Execute
    // ═══════════════════════════════════════════════════════════════════════

    suspend fun execute(name: String, input: JsonObject): ToolResult {
        // SemanticRiskClassifier — 도구 호출 위험도 관측 (차단하지 않고 로깅만)
        val riskLevel = SemanticRiskClassifier.classify(name, input)
        if (riskLevel != DACSRiskLevel.INFO) {
            println("[TOOL-DACS] $riskLevel | $name | ${SemanticRiskClassifier.describe(riskLevel)}")
        }

        try {
        return when (name) {
            // ─── execution.* ───
            "shell_run" -> executeShell(input)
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
                if (name.startsWith("plugin_"))
                    executePluginTool(name, input)
                else
                    ToolResult("Unknown tool: $name", isError = true)
            }
        }
        } catch (e: Exception) {
            // 도구 예외를 stdout으로 즉시 기록
            println("[TOOL] UNCAUGHT ERROR in tool '$name': ${e::class.simpleName}: ${e.message}")
            e.printStackTrace()
            return ToolResult("Tool execution error: ${e.message}", isError = true)
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Dangerous Check (for SAFETY_CHECK signals)
    // ═══════════════════════════════════════════════════════════════════════

    fun isDangerous(name: String, input: JsonObject): String? {
        return when (name) {
            "shell_run" -> {
                val cmd = input["command"]?.jsonPrimitive?.contentOrNull?.lowercase() ?: return null
                DANGEROUS_PATTERNS.firstOrNull { cmd.contains(it) }?.let { "Dangerous shell command detected: $it" }
            }
            "db_query" -> {
                val sql = input["sql"]?.jsonPrimitive?.contentOrNull?.lowercase()?.trim() ?: return null
                DANGEROUS_SQL.firstOrNull { sql.startsWith(it) }?.let { "Dangerous SQL detected: $it" }
            }
            "git_command" -> {
                val subcmd = input["subcommand"]?.jsonPrimitive?.contentOrNull?.lowercase() ?: return null
                val dangerous = listOf("push --force", "reset --hard", "clean -fd")
                dangerous.firstOrNull { subcmd.contains(it) }?.let { "Dangerous Git command detected: $it" }
            }
            else -> null
        }
    }

}
