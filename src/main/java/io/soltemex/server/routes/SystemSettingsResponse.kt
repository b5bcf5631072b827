/*
 * Serializable response carrying the project creation mode as a plain string.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class SystemSettingsResponse(
    val projectCreationMode: String
)
