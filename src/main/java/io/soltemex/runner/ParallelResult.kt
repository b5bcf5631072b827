/*
 * Holds the outcome of a parallel run, a map of ExecutionResult values keyed by string plus an
 * overall status; each count helper tallies one result variant across the map's values.
 */
package io.soltemex.runner

import io.soltemex.execution.ExecutionResult

data class ParallelResult(
    val results: Map<String, ExecutionResult>,
    val status: RunnerStatus2
) {
    fun isCompleted(): Boolean = status == RunnerStatus2.COMPLETED

    fun countSucceeded(): Int = results.values.count { it is ExecutionResult.Success }

    fun countFailed(): Int = results.values.count { it is ExecutionResult.Failure }

    fun countCancelled(): Int = results.values.count { it is ExecutionResult.Cancelled }
}
