/*
 * Serializable reply pairing a record id with whether deletion succeeded.
 */
package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

@Serializable
data class HlwDeleteResponse(
    val id: String,
    val deleted: Boolean
)
