package io.soltemex.platform.model

data class ProxyUsageSummary(
    val requestCount: Int,
    val inputTokens: Long,
    val outputTokens: Long,
) {
    /**
     * Recomputed on each access, e.g. 1200 input + 300 output gives 1500.
     */
    val totalTokens: Long get() = inputTokens + outputTokens
}
