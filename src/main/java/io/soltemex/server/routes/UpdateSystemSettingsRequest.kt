/*
 * Serializable request body with an optional project creation mode string, which is null when the
 * field is omitted.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class UpdateSystemSettingsRequest(
    val projectCreationMode: String? = null
)
