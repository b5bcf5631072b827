/*
 * Serializable connection request: driver, host and port are required, while credentials default
 * to empty and the SSH tunnel is optional.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class DbConnectRequest(
    val driver: String,
    val host: String,
    val port: Int,
    val database: String = "",
    val username: String = "",
    val password: String = "",
    val ssh: SshTunnelConfig? = null
)
