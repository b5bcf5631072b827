package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * SSH tunnel of a DB explorer connection: the database is reached through a local port forwarded
 * over SSH to [host]:[port]. [authType] is `password` (with [password]) or `key` (with an
 * unencrypted OpenSSH/PEM [privateKey]).
 */
@Serializable
data class SshTunnelConfig(
    val enabled: Boolean = false,
    val host: String = "",
    val port: Int = 22,
    val username: String = "",
    val authType: String = "password",
    val privateKey: String? = null,
    val password: String? = null
)
