/*
 * Wraps a string list that kotlinx.serialization encodes under the key "models".
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class CodexModelsResponse(val models: List<String>)
