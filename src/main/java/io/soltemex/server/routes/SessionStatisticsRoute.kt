package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.authentication
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.audit.AuditFilter2
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.session.SessionStatisticsDto
import io.soltemex.server.registry.ServiceRegistry

/**
 * Session statistics route.
 *
 * Aggregates token/cost/duration stats for a session from the audit store.
 */
suspend fun PipelineContext<Unit, ApplicationCall>.sessionStatistics() {
    // Throws if the route is reached without a UserPrincipal, so it must sit behind
    // authentication.
    val principal = call.authentication.principal<UserPrincipal>()!!
    val sessionId = call.parameters["id"] ?: throw IllegalArgumentException("Session ID required")

    // Caller must be allowed to access the session
    if (!ServiceRegistry.sessionManager.isOwner(principal.userId, sessionId)) {
        call.respond(HttpStatusCode.Forbidden, ApiResponse.failure<Unit>(ApiError("FORBIDDEN", "Not session owner")))
        return
    }

    // Aggregate audit records for this session
    val audit = ServiceRegistry.auditStore
    // Totals cover at most 1000 audit records; with no audit store configured every total stays
    // zero.
    val records = audit?.query(AuditFilter2(sessionId = sessionId, limit = 1000)) ?: emptyList()

    var totalPromptTokens = 0L
    var totalCompletionTokens = 0L
    var totalCostUsd = 0.0
    var totalDurationMs = 0L
    var totalExecutions = 0

    records.forEach { record ->
        totalPromptTokens += record.llmPromptTokens ?: 0
        totalCompletionTokens += record.llmCompletionTokens ?: 0
        totalCostUsd += record.llmCostUsd ?: 0.0
        totalDurationMs += record.durationMs
        totalExecutions++
    }
    // Credits the session's LLM calls spent on the account relay, as the session store adds them up.
    val credits = runCatching { ServiceRegistry.sessionStore?.sessionCredits(sessionId) }.getOrNull() ?: 0L

    call.respond(ApiResponse.success(SessionStatisticsDto(
        sessionId = sessionId,
        executionCount = totalExecutions,
        totalPromptTokens = totalPromptTokens,
        totalCompletionTokens = totalCompletionTokens,
        totalCostUsd = totalCostUsd,
        totalDurationMs = totalDurationMs,
        totalCredits = credits
    )))
}
