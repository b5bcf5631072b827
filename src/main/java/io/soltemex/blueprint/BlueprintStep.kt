/*
 * Defines the serializable step stored in a Blueprint and how it converts into a runnable
 * ExecutionStep. All of a step's settings live in one flat string map that is parsed only at
 * conversion.
 */
package io.soltemex.blueprint

import io.soltemex.execution.ExecutionStep
import io.soltemex.execution.StepType
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * One step of a [Blueprint]: its id, kind and string parameters
 * (`command`, `method`, `url`, `pluginId`, `action` ...).
 */
@Serializable
data class BlueprintStep(
    val stepId: String,
    val type: StepType,
    val params: Map<String, String> = emptyMap()
) {
    /**
     * The executable form: COMMAND becomes a command step, NOOP-like steps without parameters a
     * no-op; every other kind goes to the plug-in named by `pluginId` (or by the step kind).
     */
    fun toExecutionStep(): ExecutionStep = when (type) {
        // A missing command becomes an empty string. args are split on single spaces with blank
        // pieces dropped, so "a  b" gives [a, b] and quoted arguments are not kept together.
        // timeoutMs is 60000 when it is absent or not a number. Plug-in steps fall back to the
        // lowercase kind name as pluginId, and pluginId and action are removed from the params
        // they forward.
        StepType.COMMAND -> ExecutionStep.CommandStep(
            stepId = stepId,
            command = params["command"] ?: "",
            args = params["args"]?.split(' ')?.filter { it.isNotBlank() } ?: emptyList(),
            workingDir = params["workingDir"],
            timeoutMs = params["timeoutMs"]?.toLongOrNull() ?: 60_000L,
            stdin = params["stdin"],
            params = params
        )
        else -> ExecutionStep.PluginStep(
            stepId = stepId,
            pluginId = params["pluginId"] ?: type.name.lowercase(),
            action = params["action"] ?: "",
            params = params - "pluginId" - "action"
        )
    }
}

/** Bookkeeping of a [Blueprint]; all fields default. */
@Serializable
data class BlueprintMetadata(
    val createdAt: String = Instant.now().toString(),
    val createdBy: String? = null,
    val description: String? = null
)
