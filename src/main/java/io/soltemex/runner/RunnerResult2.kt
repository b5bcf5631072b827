/*
 * Bundles a run's per-execution results with its overall status and derives summary checks by
 * scanning the result list; nothing ties status to the results.
 */
package io.soltemex.runner

import io.soltemex.execution.ExecutionResult

data class RunnerResult2(
    val results: List<ExecutionResult>,
    val status: RunnerStatus2
) {
    fun isCompleted() = status == RunnerStatus2.COMPLETED
    /**
     * Each check walks the whole list, so an empty list gives false and zero.
     */
    fun hasFailure() = results.any { it is ExecutionResult.Failure }
    fun hasCancelled() = results.any { it is ExecutionResult.Cancelled }
    fun countSuccess() = results.count { it is ExecutionResult.Success }
    fun countFailed() = results.count { it is ExecutionResult.Failure }

    override fun toString(): String = "RunnerResult(results=$results, status=$status)"
}
