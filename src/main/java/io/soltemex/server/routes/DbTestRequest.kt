package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Request body for a database connection test.
 */
@Serializable
data class DbTestRequest(
    val type: String,
    val url: String? = null,
    val user: String? = null,
    val password: String? = null
)
