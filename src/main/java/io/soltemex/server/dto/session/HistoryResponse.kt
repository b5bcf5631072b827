/*
 * Serializable response pairing a list of history messages with an integer total.
 */
package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

@Serializable
data class HistoryResponse(
    val messages: List<HistoryMessageDto>,
    val total: Int
)
