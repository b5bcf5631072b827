package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Assistant 응답 DTO
 */
@Serializable
data class HlwAssistantResponse(
    val action: String,
    val message: String,
    val nodeData: JsonElement? = null,
    val targetNodeId: String? = null,
    val durationMs: Long
)
