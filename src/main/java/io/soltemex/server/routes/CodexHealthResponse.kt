/*
 * Serialized answer of the health and delete routes, where lastSeen and defaultModel are optional.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class CodexHealthResponse(
    val registered: Boolean,
    val active: Boolean,
    val lastSeen: Long = 0,
    val defaultModel: String? = null
)
