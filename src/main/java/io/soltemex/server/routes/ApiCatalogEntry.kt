package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * API 카탈로그 단일 엔트리.
 *
 * HTTP API 1개를 카탈로그에 등록하기 위한 메타데이터 포맷.
 */
@Serializable
data class ApiCatalogEntry(
    val method: String,
    val path: String,
    val baseUrl: String,
    val summary: String,
    val headers: Map<String, String> = emptyMap(),
    val bodyTemplate: String? = null,
    val project: String,
)
