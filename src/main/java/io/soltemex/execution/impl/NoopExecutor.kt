package io.soltemex.execution.impl

import io.soltemex.execution.CancelReason
import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionMeta
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.execution.Executor
import io.soltemex.execution.StepOutput

import java.time.Instant

import kotlinx.coroutines.delay

// =============================================================================
// NoopExecutor
// =============================================================================

/**
 * Noop Executor (Stub Implementation)
 *
 * Always succeeds without performing any action.
 *
 * ## Behavior
 * - `execute()`: Always returns `ExecutionResult.Success` with empty output
 * - `canHandle()`: All steps, or only `ExecutionStep.NoopStep` when strict
 * - `cancel()`: Always returns `true`
 *
 * ## Constructor Options
 * - `handleAll: Boolean` - If true, handles all steps (default)
 * - `handleAll: Boolean` - If false, only handles NoopStep
 * - `delayMs: Long` - Artificial delay before success (simulate execution)
 */
class NoopExecutor(
    private val handleAll: Boolean = true,
    private val delayMs: Long = 0
) : Executor {

    override fun canHandle(step: ExecutionStep): Boolean {
        // When handleAll is true, every step is accepted, whatever its type.
        return if (handleAll) {
            true
        } else {
            step is ExecutionStep.NoopStep
        }
    }

    override suspend fun execute(
        step: ExecutionStep,
        context: ExecutionContext
    ): ExecutionResult {
        // Taken before the delay, so the recorded duration includes the simulated wait.
        val startedAt = Instant.now()

        // Simulate execution delay if configured
        if (delayMs > 0) {
            // This is a suspending delay, so coroutine cancellation interrupts it. A zero or
            // negative delayMs skips the wait.
            delay(delayMs)
        }

        val finishedAt = Instant.now()

        // The empty output is stored in the context under stepId, so later steps that reference
        // this step can find it.
        val emptyOutput = StepOutput.empty(step.stepId)
        val meta = ExecutionMeta.of(
            stepId = step.stepId,
            startedAt = startedAt,
            finishedAt = finishedAt
        )

        // Add empty output to context for potential referencing
        context.addStepOutput(step.stepId, emptyOutput)

        return ExecutionResult.Success(
            output = emptyOutput,
            meta = meta
        )
    }

    /**
     * Returns true for any executionId, because there is no running work to stop.
     */
    override suspend fun cancel(executionId: String, reason: CancelReason): Boolean {
        // Noop can always be "cancelled"
        return true
    }

    companion object {
        /**
         * Default instance - handles all steps with no delay
         */
        val DEFAULT = NoopExecutor(handleAll = true, delayMs = 0)

        /**
         * Strict instance - only handles NoopStep
         */
        val STRICT = NoopExecutor(handleAll = false, delayMs = 0)

        /**
         * Create an instance with simulated delay
         *
         * @param delayMs Milliseconds to delay before returning success
         */
        fun withDelay(delayMs: Long): NoopExecutor {
            // The delayed instance still accepts every step.
            return NoopExecutor(handleAll = true, delayMs = delayMs)
        }
    }
}
