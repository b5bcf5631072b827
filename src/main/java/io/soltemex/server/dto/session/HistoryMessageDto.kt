/*
 * Serializable record of one history message with role, content, timestamp and optional metadata.
 */
package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

@Serializable
data class HistoryMessageDto(
    val role: String,
    val content: String,
    val timestamp: Long,
    val metadata: String? = null
)
