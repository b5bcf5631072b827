/*
 * Holds one serializable governor decision: an action type, a message, and nullable extras that
 * default to null when absent.
 */
package io.soltemex.governor

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class GovernorAction(
    val action: ActionType,
    val message: String,
    val specUpdates: Map<String, JsonElement>? = null,
    val askingFor: String? = null,
    val taskSwitch: String? = null,
    val workflowIntent: String? = null,
    val workflowQuery: Map<String, String>? = null
)
