/*
 * Wraps a runner result and its execution context so callers can read overall success, success and
 * failure counts, and per-step outputs from one object.
 */
package io.soltemex.blueprint

import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.StepOutput
import io.soltemex.runner.RunnerResult2

data class BlueprintExecutionResult(
    val blueprintId: String,
    val runnerResult: RunnerResult2,
    val context: ExecutionContext
) {
    /**
     * Derived on each read from the runner result; nothing is cached here.
     */
    val isSuccess: Boolean get() = runnerResult.isCompleted()
    val successCount: Int get() = runnerResult.countSuccess()
    val failureCount: Int get() = runnerResult.countFailed()

    fun getStepOutput(stepId: String): StepOutput? =
        context.getStepOutput(stepId)
}

/** The v2 name of [BlueprintExecutionResult]. */
typealias BlueprintExecutionResult2 = BlueprintExecutionResult
