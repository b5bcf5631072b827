/*
 * Holds one limit verdict; the blank defaults fit a plain allowed result.
 */
package io.soltemex.server.quota

data class LimitCheckResult(
    val allowed: Boolean,
    val code: String = "",
    val message: String = "",
    val current: Int = 0,
    val limit: Int = 0,
    val feature: String = "",
    val requiredTier: String = ""
)
