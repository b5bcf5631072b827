/*
 * Serializable reply pairing a registered flag with a URL string.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class BridgeRegisterResponse(
    val registered: Boolean,
    val url: String
)
