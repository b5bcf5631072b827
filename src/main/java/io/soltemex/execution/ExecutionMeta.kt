/*
 * Records when a step ran and how long it took, in epoch milliseconds.
 */
package io.soltemex.execution

import kotlinx.serialization.Serializable
import java.time.Instant

/**
 * ExecutionMeta — timing of one step run. Times are epoch milliseconds.
 */
@Serializable
data class ExecutionMeta(
    val stepId: String,
    val startedAt: Long,
    val finishedAt: Long,
    val durationMs: Long = finishedAt - startedAt,
    /** Commands the step ran (for command steps). */
    val commands: List<String> = emptyList()
) {
    companion object {
        /**
         * Converts the Instants with toEpochMilli, which drops any sub-millisecond part.
         * durationMs then comes from its default; for example, start 1000 and finish 1250 give
         * 250. Passing durationMs to the constructor overrides the difference.
         */
        fun of(
            stepId: String,
            startedAt: Instant,
            finishedAt: Instant,
            commands: List<String> = emptyList()
        ): ExecutionMeta = ExecutionMeta(
            stepId = stepId,
            startedAt = startedAt.toEpochMilli(),
            finishedAt = finishedAt.toEpochMilli(),
            commands = commands
        )

        /** Meta of a step that started and finished now (zero duration). */
        fun now(stepId: String): ExecutionMeta {
            // One Instant is read and used for both ends, so the duration is exactly 0.
            val t = Instant.now()
            return of(stepId, t, t)
        }
    }
}
