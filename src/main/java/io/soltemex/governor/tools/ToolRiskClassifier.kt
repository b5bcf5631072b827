package io.soltemex.governor.tools

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * ToolRiskClassifier — 도구별 위험 분류 + HITL 확인 필요 판단
 *
 * LOW:    파일 읽기, 검색 — 확인 불필요
 * MEDIUM: 파일 쓰기, 셸/HTTP, DB 쿼리 — 설정에 따라 확인
 * HIGH:   git 명령, 파괴적 SQL — 항상 확인
 */
object ToolRiskClassifier {

    /** 도구별 위험 레벨 (LOW / MEDIUM / HIGH) */
    enum class RiskLevel2 { LOW, MEDIUM, HIGH }

    // ─── 도구별 위험 매핑 ────────────────────────────
    private val riskByTool = mapOf(
        // HIGH — 항상 Confirm
        "git_command" to RiskLevel2.HIGH,

        // MEDIUM — 기본 Confirm, 승인된 도구는 Skip
        "shell_run" to RiskLevel2.MEDIUM,
        "http_request" to RiskLevel2.MEDIUM,
        "db_query" to RiskLevel2.MEDIUM,
        "file_write" to RiskLevel2.MEDIUM,
        "file_write_batch" to RiskLevel2.MEDIUM,
        "code_write" to RiskLevel2.MEDIUM,
        "file_edit" to RiskLevel2.MEDIUM,
        "image_resize" to RiskLevel2.MEDIUM,
        "hlw_run" to RiskLevel2.MEDIUM,

        // LOW — 확인 불필요
        "file_read" to RiskLevel2.LOW,
        "file_find" to RiskLevel2.LOW,
        "content_search" to RiskLevel2.LOW,
        "knowledge_vector_search" to RiskLevel2.LOW,
        "knowledge_list" to RiskLevel2.LOW,
        "knowledge_read" to RiskLevel2.LOW,
        "knowledge_browse" to RiskLevel2.LOW,
        "knowledge_search" to RiskLevel2.LOW,
        "hlw_list" to RiskLevel2.LOW,
        "workflow_search" to RiskLevel2.LOW,
        "workflow_detail" to RiskLevel2.LOW
    )

    // ─── 파괴적 SQL 패턴 (db_query에서 HIGH 승격) ────
    private val destructiveSqlPrefixes = listOf(
        "drop table", "drop database", "truncate",
        "delete from", "alter table"
    )

    // 문장 어디에 있든, 공백·주석으로 나뉘어 있어도 찾도록 단어 경계 + 임의 공백으로 구성
    private val destructiveSqlPatterns = destructiveSqlPrefixes.map { prefix ->
        Regex("\\b" + prefix.split(" ").joinToString("\\s+") { Regex.escape(it) } + "\\b")
    }

    private val sqlCommentMarkers = Regex("/\\*|\\*/|--|#")

    /**
     * Matches anywhere in the text, so "select 1; truncate t" also counts as destructive.
     */
    private fun containsDestructiveSql(sql: String): Boolean {
        val normalized = sql.lowercase().replace(sqlCommentMarkers, " ")
        return destructiveSqlPatterns.any { it.containsMatchIn(normalized) }
    }

    /**
     * 도구 호출의 위험 레벨 결정
     *
     * 기본 매핑에서 시작하되, arguments 내용에 따라 동적 판단:
     * - db_query: 파괴적 SQL이면 MEDIUM → HIGH 승격
     * - plugin_*: MEDIUM
     * - 매핑에 없는 도구: MEDIUM
     */
    fun classify(toolName: String, arguments: JsonObject): RiskLevel2 {
        // db_query 파괴적 SQL → HIGH 승격
        if (toolName == "db_query") {
            val sql = arguments["sql"]?.jsonPrimitive?.contentOrNull
                ?.lowercase()?.trim()
            // This runs before the prefix and map lookups, so destructive SQL always wins. A
            // missing or JSON-null "sql" skips promotion and falls through to MEDIUM.
            if (sql != null && containsDestructiveSql(sql)) {
                return RiskLevel2.HIGH
            }
        }

        // plugin_* 도구 → MEDIUM
        if (toolName.startsWith(PluginToolAdapter.PREFIX)) {
            // The prefix check comes before the map, so any "plugin_" name is MEDIUM.
            return RiskLevel2.MEDIUM
        }

        // Unknown tools default to MEDIUM, so they need confirmation unless approved.
        return riskByTool[toolName] ?: RiskLevel2.MEDIUM
    }

    /**
     * HITL 확인 필요 여부 판단
     *
     * @param level 도구의 위험 레벨
     * @param toolName 도구 이름
     * @param approvedTools MEDIUM 도구 중 auto-approve된 도구 목록
     * @return true = 사용자 Confirm 필요
     */
    fun requiresConfirmation(
        level: RiskLevel2,
        toolName: String,
        approvedTools: Set<String>
    ): Boolean {
        return when (level) {
            RiskLevel2.HIGH -> true
            // The approved set only affects MEDIUM. A HIGH call always needs confirmation, even if
            // its name is in approvedTools.
            RiskLevel2.MEDIUM -> toolName !in approvedTools
            RiskLevel2.LOW -> false
        }
    }
}
