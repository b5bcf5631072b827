/*
 * Serializable result in which status and durationMs are required and every other field is
 * optional.
 */
package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Output may hold any JSON value; the null defaults let decoding skip those fields.
 */
@Serializable
data class HlwNodeTestResponse(
    val status: String,
    val output: JsonElement? = null,
    val selectedBranch: String? = null,
    val durationMs: Long,
    val error: String? = null
)
