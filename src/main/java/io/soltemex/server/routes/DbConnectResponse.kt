/*
 * Serializable reply to a connect request: connection id, server version and elapsed time.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class DbConnectResponse(
    val connId: String,
    val serverVersion: String,
    val elapsed: Long
)
