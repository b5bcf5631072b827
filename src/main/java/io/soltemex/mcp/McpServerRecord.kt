package io.soltemex.mcp

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray

/**
 * 등록된 MCP 서버 레코드. toolPolicy — 도구별 정책 맵.
 */
data class McpServerRecord(
    val serverId: String,
    val scope: String,
    val ownerUserId: Long?,
    val projectId: Long?,
    val name: String,
    val transport: McpTransportType,
    val url: String?,
    val command: String?,
    val args: List<String>,
    val headers: Map<String, String>,
    val env: Map<String, String>,
    val workingDir: String?,
    val enabled: Boolean,
    val authType: String,
    val catalogId: String?,
    val era: String?,
    val protocolVersion: String?,
    val serverInfo: String?,
    val toolsJson: String?,
    val toolsUpdatedAt: Long?,
    val lastStatus: String?,
    val lastError: String?,
    val createdAt: Long,
    val updatedAt: Long,
    val toolPolicy: Map<String, String> = emptyMap()
) {
    /** 도구 이름 → 정책. 없으면 "allow". */
    fun policyOf(tool: String): String = toolPolicy[tool] ?: "allow"

    /**
     * Arguments are positional, so this order must match McpServerConfig's constructor.
     */
    fun toConfig(): McpServerConfig = McpServerConfig(
        serverId,
        name,
        transport,
        url,
        headers,
        command,
        args,
        env,
        workingDir
    )

    /** toolsJson을 McpTool 목록으로 파싱. 없거나 파싱 실패 시 빈 목록. */
    fun tools(): List<McpTool> {
        // A missing tool list looks the same to callers as one that failed to parse.
        val json = toolsJson ?: return emptyList()
        // Malformed JSON, a non-array top level, or an exception from McpTool.from all give an
        // empty list instead of throwing.
        return runCatching {
            // Elements that are not JSON objects are skipped, as is any object for which
            // McpTool.from yields null.
            Json.parseToJsonElement(json).jsonArray.mapNotNull { (it as? JsonObject)?.let { o -> McpTool.from(o) } }
        }.getOrDefault(emptyList())
    }
}

/** The B-side name of [McpServerRecord] (the server routes, registry and governor use it). */
typealias McpServerRecord2 = McpServerRecord

/** The client pool's name of [McpServerRecord]. */
typealias ServerRecord = McpServerRecord
