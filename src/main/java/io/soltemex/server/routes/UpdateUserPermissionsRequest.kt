/*
 * Serializable request body with two optional permission flags, each null when its field is
 * omitted.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class UpdateUserPermissionsRequest(
    val isAdmin: Boolean? = null,
    val canCreateProject: Boolean? = null
)
