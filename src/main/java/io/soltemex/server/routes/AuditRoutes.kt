/*
 * Serves read-only access to the audit log under /audit. Each handler first calls auditAccess,
 * which returns the store, an admin flag and the caller's id, or returns null after it has already
 * sent a 503 or 401, so the handler only has to return. The list endpoint turns query parameters
 * into an AuditFilter. Stats are for admins only, and the detail endpoint hides records that
 * belong to other users.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.audit.AuditFilter
import io.soltemex.audit.AuditStore
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.audit.toAuditDetailDto
import io.soltemex.server.dto.audit.toAuditStatsResponse
import io.soltemex.server.dto.audit.toAuditSummaryDto
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.SoltemexRegistry
import java.time.Instant

fun Route.auditRoutes() {
    route("/audit", auditRoutesBlock)
}

/**
 * GET /audit (filters: userId, role, status, executionPath, sessionId, workflowId, projectId,
 * from, to as ISO instants, limit, offset), GET /audit/stats (admins), GET /audit/{id}.
 * Callers other than admins see only their own records.
 */
val auditRoutesBlock: Route.() -> Unit = {
    get {
        // A number or instant that cannot be parsed becomes null instead of an error response. The
        // limit defaults to 50 and is clamped to 1..500, so limit=1000 gives 500 and limit=0 gives
        // 1. A negative offset becomes 0. For a caller who is not an admin, userId is always their
        // own id, and any userId query parameter is ignored.
        val (audit, admin, userId) = auditAccess() ?: return@get
        val q = call.request.queryParameters
        val filter = AuditFilter(
            userId = if (admin) q["userId"] else userId,
            role = q["role"],
            status = q["status"],
            executionPath = q["executionPath"],
            sessionId = q["sessionId"],
            workflowId = q["workflowId"],
            projectId = q["projectId"]?.toLongOrNull(),
            from = q["from"]?.let { runCatching { Instant.parse(it) }.getOrNull() },
            to = q["to"]?.let { runCatching { Instant.parse(it) }.getOrNull() },
            limit = (q["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 500),
            offset = (q["offset"]?.toIntOrNull() ?: 0).coerceAtLeast(0)
        )
        call.respond(ApiResponse.success(audit.findAll(filter).map { toAuditSummaryDto(it) }))
    }

    get("/stats") {
        val (audit, admin, _) = auditAccess() ?: return@get
        // A non-admin gets a 403 here. The detail route answers a foreign record with a 404
        // instead.
        if (!admin) return@get call.respond(HttpStatusCode.Forbidden, ApiResponse.failure<Unit>(ApiError("FORBIDDEN", "Admin only")))
        call.respond(ApiResponse.success(toAuditStatsResponse(audit.stats())))
    }

    get("/{id}") {
        val (audit, admin, userId) = auditAccess() ?: return@get
        // A record owned by another user gets the same 404 as an id that does not exist, so a
        // caller who is not an admin cannot tell whether other users' ids exist.
        val record = audit.findById(call.parameters["id"]!!)?.takeIf { admin || it.userId == userId }
            ?: return@get call.respond(HttpStatusCode.NotFound, ApiResponse.failure<Unit>(ApiError("NOT_FOUND", "Audit record not found")))
        call.respond(ApiResponse.success(toAuditDetailDto(record)))
    }
}

/** The audit store, whether the caller is an admin, and the caller's user id; null after a 503 or 401. */
private suspend fun PipelineContext<Unit, ApplicationCall>.auditAccess(): Triple<AuditStore, Boolean, String>? {
    // The store is checked before sign-in, so an unconfigured store gives a 503 even to callers
    // who are not signed in.
    val audit = SoltemexRegistry.auditStore
    if (audit == null) {
        call.respond(HttpStatusCode.ServiceUnavailable,
            ApiResponse.failure<Unit>(ApiError("AUDIT_UNAVAILABLE", "Audit store is not configured")))
        return null
    }
    val principal = call.principal<UserPrincipal>()
    if (principal == null) {
        call.respond(HttpStatusCode.Unauthorized, ApiResponse.failure<Unit>(ApiError("UNAUTHORIZED", "Sign-in required")))
        return null
    }
    // A caller counts as an admin only if their roles contain the exact string "admin".
    return Triple(audit, "admin" in principal.roles, principal.userId)
}
