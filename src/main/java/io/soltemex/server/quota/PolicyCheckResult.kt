package io.soltemex.server.quota

/**
 * Result of a policy quota check
 */
data class PolicyCheckResult(
    val allowed: Boolean,
    val message: String? = null,
    val currentCount: Long = 0,
    val limit: Int? = null
)
