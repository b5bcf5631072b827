/*
 * Every step runner implements this contract: it tests a step, runs it with a context, or cancels
 * by id.
 */
package io.soltemex.execution

/**
 * Executor — runs the [ExecutionStep]s it [canHandle].
 */
interface Executor {
    /**
     * ExecutorRegistry.find runs a step on the first registered executor that returns true here.
     */
    fun canHandle(step: ExecutionStep): Boolean

    suspend fun execute(step: ExecutionStep, context: ExecutionContext): ExecutionResult

    /** Cancels a running execution; false when nothing was running under [executionId]. */
    suspend fun cancel(executionId: String, reason: CancelReason): Boolean
}
