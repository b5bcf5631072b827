/*
 * Serializable request for creating an inlet; an omitted botProfile becomes null and an omitted
 * isActive becomes false.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class InletCreateRequest(
    val channelType: String,
    val channelConfig: String,
    val botProfile: String? = null,
    val isActive: Boolean? = false
)
