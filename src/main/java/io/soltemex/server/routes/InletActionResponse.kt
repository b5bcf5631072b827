/*
 * Serializable reply carrying a text message and an optional running flag.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class InletActionResponse(
    val message: String,
    val running: Boolean? = null
)
