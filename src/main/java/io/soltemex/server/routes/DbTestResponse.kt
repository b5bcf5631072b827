package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Response body for a database connection test.
 */
@Serializable
data class DbTestResponse(
    val success: Boolean,
    val message: String
)
