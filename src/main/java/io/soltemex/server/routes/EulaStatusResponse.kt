package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails if accepted or version is missing.
 */
@Serializable
data class EulaStatusResponse(
    val accepted: Boolean,
    val version: String
)
