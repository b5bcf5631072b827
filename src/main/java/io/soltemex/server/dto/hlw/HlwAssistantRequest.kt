package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * Assistant 요청 DTO
 */
@Serializable
data class HlwAssistantRequest(
    val message: String,
    val workflow: String,
    val selectedNodeId: String? = null,
    val history: List<ChatMessage> = emptyList()
)
