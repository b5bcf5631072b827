/*
 * Serializable request body holding a URL and an optional version, which defaults to null when
 * omitted.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class BridgeRegisterRequest(
    val url: String,
    val version: String? = null
)
