/*
 * Serializable per-step retry settings with defaults of enabled, three attempts and a 1000 ms
 * interval.
 */
package io.soltemex.runner

import kotlinx.serialization.Serializable

/**
 * Per-step retry policy (serializable).
 */
@Serializable
data class StepRetryPolicy(
    val enabled: Boolean = true,
    val maxAttempts: Int = 3,
    val intervalMs: Long = 1000
) {
    /**
     * Copies all three fields unchanged into a RetryPolicy.
     */
    fun toRetryPolicy(): RetryPolicy = RetryPolicy(
        enabled = enabled,
        maxAttempts = maxAttempts,
        intervalMs = intervalMs
    )
}
