package io.soltemex.mcp

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * MCP 카탈로그 엔트리. */
data class McpCatalogEntry(
    val entryId: String,
    val source: String,
    val name: String,
    val title: String?,
    val description: String?,
    val descriptionKo: String?,
    val category: String?,
    val version: String?,
    val status: String?,
    val remoteUrl: String?,
    val remoteType: String?,
    val packagesJson: String?,
    val repositoryUrl: String?,
    val websiteUrl: String?,
    val authHint: String?,
    val note: String?,
    val recommended: Boolean,
    val updatedAt: Long?,
    val sortOrder: Int? = null
) {
    /**
     * Null optional fields are left out rather than written as JSON null, so a missing key means
     * unset. packagesJson is emitted as parsed JSON under "packages", not as a string, and
     * sortOrder is never emitted.
     */
    fun toJsonObject(): JsonObject = buildJsonObject {
        put("entryId", entryId)
        put("source", source)
        put("name", name)
        title?.let { put("title", it) }
        description?.let { put("description", it) }
        descriptionKo?.let { put("descriptionKo", it) }
        category?.let { put("category", it) }
        version?.let { put("version", it) }
        status?.let { put("status", it) }
        remoteUrl?.let { put("remoteUrl", it) }
        remoteType?.let { put("remoteType", it) }
        // 파싱할 수 없는 packagesJson은 건너뜀
        packagesJson?.let { pj ->
            runCatching { Json.parseToJsonElement(pj) }.getOrNull()?.let { put("packages", it) }
        }
        repositoryUrl?.let { put("repositoryUrl", it) }
        websiteUrl?.let { put("websiteUrl", it) }
        authHint?.let { put("authHint", it) }
        note?.let { put("note", it) }
        // recommended is always present, even when false.
        put("recommended", recommended)
        updatedAt?.let { put("updatedAt", it) }
    }
}
