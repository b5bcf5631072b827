/*
 * Serializable update payload; note and color each default to null when missing from the input.
 */
package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

@Serializable
data class HlwMetadataUpdateRequest(
    val note: String? = null,
    val color: String? = null
)
