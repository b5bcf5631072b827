/*
 * Carries a node id, description, step JSON and optional input/output strings.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonObject

data class ActCandidate(
    val nodeId: String,
    val description: String,
    val stepJson: JsonObject,
    val input: String?,
    val output: String?
)
