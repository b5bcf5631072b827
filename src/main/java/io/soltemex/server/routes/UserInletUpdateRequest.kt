/*
 * Request body for editing a personal inlet; each null field keeps its stored value.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class UserInletUpdateRequest(
    val channelConfig: String? = null,
    val botProfile: String? = null,
    val isActive: Boolean? = null
)
