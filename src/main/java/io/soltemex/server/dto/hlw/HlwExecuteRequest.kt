/*
 * Serializable request body whose fields all have defaults, so an empty JSON object still decodes;
 * variables keep raw JSON values of any shape.
 */
package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class HlwExecuteRequest(
    val variables: Map<String, JsonElement> = emptyMap(),
    val role: String? = null,
    val fix: Boolean = false
)
