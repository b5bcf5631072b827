package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Disconnect response
 */
@Serializable
data class DbDisconnectResponse(
    val connId: String,
    val closed: Boolean
)
