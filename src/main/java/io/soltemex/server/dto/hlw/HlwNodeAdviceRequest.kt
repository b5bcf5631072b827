/*
 * Serializable request where type and description must be present, while context, input, output
 * and target default to null when omitted.
 */
package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

@Serializable
data class HlwNodeAdviceRequest(
    val type: String,
    val description: String,
    val context: String? = null,
    val input: String? = null,
    val output: String? = null,
    val target: String? = null
)
