/*
 * Holds per-run state that steps share: outputs keyed by step id and resources keyed by name. Both
 * live in concurrent maps, so calls from several threads do not corrupt them. The constructor
 * fields are fixed for the run.
 */
package io.soltemex.execution

import kotlinx.serialization.json.JsonElement
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * ExecutionContext — state shared by the steps of one run: their outputs, and resources
 * (callbacks, session contexts) put in by the caller.
 */
class ExecutionContext(
    val contextId: String = UUID.randomUUID().toString(),
    val planId: String = "",
    val executionId: String = UUID.randomUUID().toString(),
    val principalId: String? = null,
    val sessionId: String? = null,
    val callerId: String? = null,
    val variables: Map<String, JsonElement> = emptyMap()
) {
    private val stepOutputs = ConcurrentHashMap<String, StepOutput>()
    private val resources = ConcurrentHashMap<String, Any>()

    /**
     * A second output for the same step id replaces the first.
     */
    fun addStepOutput(stepId: String, output: StepOutput) {
        stepOutputs[stepId] = output
    }

    fun getStepOutput(stepId: String): StepOutput? = stepOutputs[stepId]

    fun putResource(key: String, value: Any) {
        resources[key] = value
    }

    /**
     * Returns Any, so callers must cast the result. ConcurrentHashMap holds no null values, so
     * null here means the key was never put.
     */
    fun getResource(key: String): Any? = resources[key]

    companion object {
        /**
         * create leaves principal, session, caller and variables at their defaults.
         */
        fun create(contextId: String, planId: String, executionId: String): ExecutionContext =
            ExecutionContext(contextId = contextId, planId = planId, executionId = executionId)
    }
}
