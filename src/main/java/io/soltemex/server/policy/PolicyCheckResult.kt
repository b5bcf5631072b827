package io.soltemex.server.policy

/**
 * Result of a policy limit check.
 */
data class PolicyCheckResult(
    val allowed: Boolean,
    val message: String? = null,
    val currentCount: Long = 0,
    /** The configured limit that was checked against. null = unlimited. */
    val limit: Int? = null
)
