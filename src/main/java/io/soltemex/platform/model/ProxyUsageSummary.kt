/*
 * Holds proxy request and token counts and derives the combined token total.
 */
package io.soltemex.platform.model

/**
 * Proxy usage summary
 */
data class ProxyUsageSummary(
    val requestCount: Int,
    val inputTokens: Long,
    val outputTokens: Long
) {
    /**
     * Recomputed on each read, for example 100 input plus 40 output gives 140.
     */
    val totalTokens: Long get() = inputTokens + outputTokens
}
