/*
 * Serializable payload carrying a list of session responses alongside an integer total.
 */
package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

@Serializable
data class SessionListResponse(
    val sessions: List<SessionResponse>,
    val total: Int
)
