/*
 * Drives a plan node by node: a single node runs one step, and a parallel node runs all its steps
 * together. Every step goes through runStep, which turns executor exceptions into UNKNOWN failures
 * and retries as the policy allows. Once a node ends cancelled or failed, all results collected so
 * far are returned with that status. A plain list of steps is run as a sequential plan.
 */
package io.soltemex.runner

import io.soltemex.execution.ErrorCategory
import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.execution.Executor
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/**
 * Runner — runs execution steps on one [Executor].
 *
 * Steps run in order and stop at the first failure or cancellation; a failed step is retried as
 * [retryPolicy] allows (retryable error categories only, waiting `intervalMs` between tries).
 * A plan ([ExecutionPlan2]) runs its parallel nodes' steps at the same time.
 */
class Runner private constructor(
    private val executor: Executor,
    private val retryPolicy: RetryPolicy,
) {
    suspend fun run(steps: List<ExecutionStep>, context: ExecutionContext): RunnerResult2 =
        run(ExecutionPlan2.sequential(steps), context)

    suspend fun run(plan: ExecutionPlan2, context: ExecutionContext): RunnerResult2 {
        val results = mutableListOf<ExecutionResult>()
        for (node in plan.nodes) {
            val nodeResults = when (node) {
                is PlanNode.SingleNode -> listOf(runStep(node.step, context))
                is PlanNode.ParallelNode -> runParallel(node.steps, context).results.values.toList()
            }
            results += nodeResults
            // Cancellation is checked before failure, so a node with both a cancelled and a failed
            // result ends the run as CANCELLED. Either way, the node's results are already in the
            // list.
            when {
                nodeResults.any { it is ExecutionResult.Cancelled } -> return RunnerResult2(results, RunnerStatus2.CANCELLED)
                nodeResults.any { it is ExecutionResult.Failure } -> return RunnerResult2(results, RunnerStatus2.FAILED)
            }
        }
        return RunnerResult2(results, RunnerStatus2.COMPLETED)
    }

    /** Runs [steps] at the same time; the result maps step ids to their results. */
    suspend fun runParallel(steps: List<ExecutionStep>, context: ExecutionContext): ParallelResult = coroutineScope {
        // Results are keyed by stepId in step order; if two steps share an id, only the later
        // one's result is kept.
        val results = steps.map { step -> async { step.stepId to runStep(step, context) } }.awaitAll().toMap()
        val status = when {
            results.values.any { it is ExecutionResult.Cancelled } -> RunnerStatus2.CANCELLED
            results.values.any { it is ExecutionResult.Failure } -> RunnerStatus2.FAILED
            else -> RunnerStatus2.COMPLETED
        }
        ParallelResult(results, status)
    }

    private suspend fun runStep(step: ExecutionStep, context: ExecutionContext): ExecutionResult {
        var attempt = 1
        while (true) {
            val result = try {
                executor.execute(step, context)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                ExecutionResult.failure(
                    io.soltemex.execution.ExecutionError(ErrorCategory.UNKNOWN, "EXECUTOR_ERROR", e.message ?: e.toString()),
                    io.soltemex.execution.ExecutionMeta.now(step.stepId)
                )
            }
            // attempt is the number of tries already made when shouldRetry is asked. Only Failure
            // results can be retried; Cancelled and successful results return at once.
            if (result is ExecutionResult.Failure && retryPolicy.shouldRetry(result.error.category, attempt)) {
                attempt++
                delay(retryPolicy.intervalMs)
                continue
            }
            return result
        }
    }

    companion object {
        fun create(executor: Executor, retryPolicy: RetryPolicy = RetryPolicy.DEFAULT): Runner = Runner(executor, retryPolicy)
    }
}
