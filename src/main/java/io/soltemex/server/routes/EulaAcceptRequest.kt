package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * A request body that omits version is decoded with "1.0".
 */
@Serializable
data class EulaAcceptRequest(
    val version: String = "1.0"
)
