package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * Node advice response DTO
 */
@Serializable
data class HlwNodeAdviceResponse(
    val advice: String,
    val suggestedContext: String,
    val durationMs: Long,
)
