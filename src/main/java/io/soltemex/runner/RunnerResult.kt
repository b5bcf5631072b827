/*
 * Bundles execution results with an overall run status and derives flags and counts by scanning
 * the results list for each result type.
 */
package io.soltemex.runner

import io.soltemex.execution.ExecutionResult

data class RunnerResult(
    val results: List<ExecutionResult>,
    val status: RunnerStatus
) {
    /**
     * Reads only status, never the results list.
     */
    val isAllSuccess: Boolean get() = status == RunnerStatus.COMPLETED

    val hasFailure: Boolean get() = results.any { it is ExecutionResult.Failure }

    val hasCancelled: Boolean get() = results.any { it is ExecutionResult.Cancelled }

    val successCount: Int get() = results.count { it is ExecutionResult.Success }

    val failureCount: Int get() = results.count { it is ExecutionResult.Failure }
}
