package io.soltemex.server.policy

/**
 * Plan-tier limit verdict. Separate from [PolicyCheckResult] (project policy / audit driven);
 * this one is driven by the current plan tier and carries the structured fields the error body needs.
 */
data class LimitCheckResult(
    val allowed: Boolean,
    /** wire code, e.g. "TIER_REQUIRED" */
    val code: String = "",
    val message: String = "",
    val current: Int = 0,
    val limit: Int = 0,
    /** feature token, e.g. "projects" | "automation" | "cloudKeys" | "devTools" */
    val feature: String = "",
    /** wire name of the required tier */
    val requiredTier: String = "",
)
