/*
 * Serializable request body carrying one visibility value as a plain string.
 */
package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

@Serializable
data class HlwVisibilityUpdateRequest(
    val visibility: String
)
