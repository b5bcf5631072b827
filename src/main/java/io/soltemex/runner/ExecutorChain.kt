/*
 * Wraps a list of executors that is re-read through the supplier on every call, so executors added
 * later are seen.
 */
package io.soltemex.runner

import io.soltemex.execution.CancelReason
import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.execution.Executor

/**
 * One [Executor] over several: each step goes to the first of [executors] that handles it, so a
 * plan mixing command and plug-in steps can run on one [Runner].
 */
class ExecutorChain(private val executors: () -> List<Executor>) : Executor {

    override fun canHandle(step: ExecutionStep): Boolean = executors().any { it.canHandle(step) }

    override suspend fun execute(step: ExecutionStep, context: ExecutionContext): ExecutionResult {
        // The first executor whose canHandle accepts the step runs it. If none does, a
        // contract-violation result with code NO_EXECUTOR is returned instead of throwing.
        val executor = executors().firstOrNull { it.canHandle(step) }
            ?: return ExecutionResult.contractViolation(step.stepId, "NO_EXECUTOR", "No executor handles ${step::class.simpleName}")
        return executor.execute(step, context)
    }

    /**
     * map calls cancel on every executor before any result is checked, so all of them are told to
     * cancel. The result is true if at least one reports true.
     */
    override suspend fun cancel(executionId: String, reason: CancelReason): Boolean =
        executors().map { it.cancel(executionId, reason) }.any { it }
}
