package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Bridge Config Request
 */
@Serializable
data class BridgeConfigRequest(
    val url: String,
    val useV2: Boolean = true
)
