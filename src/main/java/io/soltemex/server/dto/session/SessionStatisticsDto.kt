/*
 * Serializable per-session totals for executions, token counts, cost, duration and credits.
 */
package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * Every field except sessionId defaults to zero, so a session with no recorded activity needs only
 * its id.
 */
@Serializable
data class SessionStatisticsDto(
    val sessionId: String,
    val executionCount: Int = 0,
    val totalPromptTokens: Long = 0,
    val totalCompletionTokens: Long = 0,
    val totalCostUsd: Double = 0.0,
    val totalDurationMs: Long = 0,
    val totalCredits: Long = 0
)
