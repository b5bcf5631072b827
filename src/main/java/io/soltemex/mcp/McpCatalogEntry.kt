package io.soltemex.mcp

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * MCP 서버 카탈로그 항목 1건.
 *
 * `packagesJson`은 패키지 서술을 JSON 문자열 그대로 보관하며, [toJson]에서 파싱에
 * 성공한 경우에만 `packages`로 내보낸다.
 */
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
    /** 패키지 서술에 대한 JSON 문자열(없으면 null). */
    val packagesJson: String?,
    val repositoryUrl: String?,
    val websiteUrl: String?,
    /** 인증 방식 힌트(없으면 null). */
    val authHint: String?,
    val note: String?,
    val recommended: Boolean,
    val updatedAt: Long?,
    /** 정렬 순서(기본 null). JSON 출력에는 포함되지 않는다. */
    val sortOrder: Int? = null,
) {
    /** 호출자에게 반환할 JSON. null 필드는 생략. */
    fun toJson(): JsonObject = buildJsonObject {
        // entryId, source and name are always present in the output.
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
        // Text that fails to parse is dropped without error, and the whole "packages" key is then
        // omitted. Any JSON value is accepted here, not only an array.
        packagesJson?.let { p ->
            val arr = runCatching { Json.parseToJsonElement(p) }.getOrNull()
            if (arr != null) put("packages", arr)
        }
        repositoryUrl?.let { put("repositoryUrl", it) }
        websiteUrl?.let { put("websiteUrl", it) }
        authHint?.let { put("authHint", it) }
        note?.let { put("note", it) }
        // Always written, even when false, unlike the nullable fields. sortOrder is never written.
        put("recommended", recommended)
        updatedAt?.let { put("updatedAt", it) }
    }
}

/** The B-side name of [McpCatalogEntry]. */
typealias McpCatalogEntry2 = McpCatalogEntry
