/*
 * Models the outcome of a step execution as a closed, serializable set of three variants, each
 * carrying an ExecutionMeta. Failure and Cancelled may also keep partial output. The companion
 * factories build each variant but return it typed as the base class.
 */
package io.soltemex.execution

import kotlinx.serialization.Serializable

/**
 * 실행 결과 — success | failure | cancelled
 *
 * 이 3가지만 있어야 한다.
 */
@Serializable
sealed class ExecutionResult {

    /**
     * Every variant must override this, so callers can read metadata without first matching on the
     * variant.
     */
    abstract val meta: ExecutionMeta

    /**
     * These flags are computed by a type check on each access and have no backing field, so they
     * are not part of the serialized form.
     */
    val isSuccess get() = this is Success
    val isFailure get() = this is Failure
    val isCancelled get() = this is Cancelled

    // ---------------------------------------------------------------------------
    // Variants
    // ---------------------------------------------------------------------------

    @Serializable
    data class Success(
        val output: StepOutput,
        override val meta: ExecutionMeta
    ) : ExecutionResult()

    /**
     * partialOutput defaults to null, so a failure need not carry any output.
     */
    @Serializable
    data class Failure(
        val error: ExecutionError,
        val partialOutput: StepOutput? = null,
        override val meta: ExecutionMeta
    ) : ExecutionResult()

    @Serializable
    data class Cancelled(
        val reason: CancelReason,
        val partialOutput: StepOutput? = null,
        override val meta: ExecutionMeta
    ) : ExecutionResult()

    // ---------------------------------------------------------------------------
    // Factory
    // ---------------------------------------------------------------------------

    companion object {
        /**
         * The return type is the base class, so callers must match on the variant or use the flags
         * to reach output.
         */
        fun success(
            output: StepOutput,
            meta: ExecutionMeta
        ): ExecutionResult {
            return Success(output = output, meta = meta)
        }

        fun failure(
            error: ExecutionError,
            meta: ExecutionMeta,
            partialOutput: StepOutput? = null
        ): ExecutionResult {
            return Failure(error = error, partialOutput = partialOutput, meta = meta)
        }

        fun cancelled(
            reason: CancelReason,
            meta: ExecutionMeta,
            partialOutput: StepOutput? = null
        ): ExecutionResult {
            return Cancelled(reason = reason, partialOutput = partialOutput, meta = meta)
        }

        /**
         * 계약 위반 시 사용.
         */
        fun contractViolation(
            stepId: String,
            code: String,
            message: String
        ): ExecutionResult {
            // partialOutput is left at its null default, and meta is built from the stepId alone
            // through ExecutionMeta.now.
            return Failure(
                error = ExecutionError.contractViolation(code, message),
                meta = ExecutionMeta.now(stepId)
            )
        }
    }
}
