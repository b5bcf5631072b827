package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * HLW 범용 단일 노드 응답
 */
@Serializable
data class HlwAnyNodeResponse(
    val type: String,
    val description: String,
    val context: String? = null,
    val input: String? = null,
    val output: String? = null,
    val target: String? = null,
    val hint: String? = null,
    val branches: Map<String, String>? = null,
    val durationMs: Long
)
