/*
 * Serializable reply with the DB settings that shows only whether a password is stored.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class DbConfigResponse(
    val type: String,
    val url: String?,
    val user: String?,
    val hasPassword: Boolean,
    val updatedAt: Long
)
