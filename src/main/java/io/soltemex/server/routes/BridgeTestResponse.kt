/*
 * Serializable reply pairing a success flag with a free-text message.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class BridgeTestResponse(
    val success: Boolean,
    val message: String
)
