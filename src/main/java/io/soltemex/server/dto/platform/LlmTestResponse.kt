package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * LLM Test Response
 */
@Serializable
data class LlmTestResponse(
    val success: Boolean,
    val message: String,
    val model: String? = null,
    val responseTimeMs: Long? = null
)
