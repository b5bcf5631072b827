package io.soltemex.server.dto.decision

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A DACS vote request: the action (spec name and description, or the tool call it makes) and its
 * context. The risk level comes from the tool call when one is given.
 */
@Serializable
data class DecisionRequest(
    val name: String,
    val description: String = "",
    val context: String? = null,
    val toolName: String? = null,
    val toolInput: JsonObject? = null,
    val sessionId: String? = null
)

/** A user's approval or rejection of a decision that was not approved, with the reason. */
@Serializable
data class DecisionOverrideRequest(
    val reason: String? = null
)
