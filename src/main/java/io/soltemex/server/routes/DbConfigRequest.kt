/*
 * Serializable database request where type is required, while url, user and password may be
 * omitted and then become null.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class DbConfigRequest(
    val type: String,
    val url: String? = null,
    val user: String? = null,
    val password: String? = null
)
