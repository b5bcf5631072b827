/*
 * Serves the decision endpoints, where a DACS vote on a proposed action is taken and a user may
 * then approve or reject it. A POST to the root classifies the risk, runs the vote and writes an
 * audit record whose workflowId is the vote's request id. Later calls find the decision by that id
 * through latestRecord. An answer copies the found record with a new audit id and the user's
 * verdict, so the store holds one record per step. Each DecisionResponse is built by toDecision,
 * which reads the JSON trace back.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.audit.AuditFilter
import io.soltemex.audit.AuditRecord
import io.soltemex.audit.ExecutionPath
import io.soltemex.dacs.Consensus
import io.soltemex.dacs.DACSRequest
import io.soltemex.dacs.DACSRiskLevel
import io.soltemex.dacs.SemanticRiskClassifier
import io.soltemex.governor.Spec
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.decision.DecisionOverrideRequest
import io.soltemex.server.dto.decision.DecisionRequest
import io.soltemex.server.dto.decision.DecisionResponse
import io.soltemex.server.dto.decision.DecisionStatus
import io.soltemex.server.dto.decision.PersonaVote
import io.soltemex.server.dto.decision.RejectionResponse
import io.soltemex.server.registry.SoltemexRegistry
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Decision API routes, mounted under /decisions.
 */
fun Route.decisionRoutes() {
    // Passes the handler object itself as the route's build block, so its invoke registers the
    // four endpoints under /decisions.
    route("/decisions", DecisionsRouteHandler)
}

/**
 * The DACS vote on an action and the user's answer to it.
 *
 * - POST /decisions: the risk level (from the tool call, [SemanticRiskClassifier]) and the DACS vote
 * - GET /decisions/{id}: the decision as it stands
 * - POST /decisions/{id}/approve, /reject: the user's answer to a decision that was not approved
 *
 * Each step is an audit record whose workflowId is the decision id; the latest one is the decision's
 * state, and its gate trace holds the reason and the persona votes.
 */
object DecisionsRouteHandler : (Route) -> Unit {

    /**
     * Lenient codec shared by the encode in decide and the decode in toDecision; unknown keys in a
     * stored trace are ignored rather than failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** What an audit record of a decision keeps in its gate trace. */
    @Serializable
    private data class DecisionTrace(
        val reason: String,
        val votes: List<PersonaVote> = emptyList(),
        val escalated: Boolean = false
    )

    override fun invoke(route: Route) {
        route.post { decide() }
        route.get("/{id}") {
            // latestRecord has already responded when it returns null, so this only stops the
            // handler.
            val latest = latestRecord() ?: return@get
            call.respond(ApiResponse.success(latest.toDecision()))
        }
        route.post("/{id}/approve") { answer(approve = true) }
        route.post("/{id}/reject") { answer(approve = false) }
    }

    private suspend fun PipelineContext<Unit, ApplicationCall>.decide() {
        val request = call.receive<DecisionRequest>()
        // Without a tool name the level defaults to CAUTION; a tool name with no input is
        // classified against an empty JSON object.
        val riskLevel = request.toolName?.let { SemanticRiskClassifier.classify(it, request.toolInput ?: JsonObject(emptyMap())) }
            ?: DACSRiskLevel.CAUTION
        val result = SoltemexRegistry.dacs().evaluate(DACSRequest(
            spec = Spec(name = request.name, description = request.description),
            context = request.context,
            riskLevel = riskLevel,
            toolName = request.toolName,
            toolInput = request.toolInput
        ))
        // Maps the vote to a stored status. YES approves and NO rejects. REVISION becomes
        // PENDING_APPROVAL when the result asks for a user reason, else NEEDS_REVISION. Only
        // APPROVED and REJECTED count as decided in answer.
        val status = when (result.consensus) {
            Consensus.YES -> DecisionStatus.APPROVED
            Consensus.NO -> DecisionStatus.REJECTED
            Consensus.REVISION -> if (result.requiresUserReason) DecisionStatus.PENDING_APPROVAL else DecisionStatus.NEEDS_REVISION
        }
        val trace = DecisionTrace(
            reason = result.reason,
            votes = result.personaOpinions.map { PersonaVote(it.persona.name, it.vote.name, it.summary) },
            escalated = result.escalated
        )
        val principal = call.principal<UserPrincipal>()
        // The vote's request id serves as both audit id and workflow id, and that id is what later
        // GET, approve and reject calls look up. A risk level returned by the vote takes
        // precedence over the one classified here, and deniedBy names the first persona whose vote
        // is REJECT.
        val record = AuditRecord(
            auditId = result.requestId,
            executionPath = if (status == DecisionStatus.REJECTED) ExecutionPath.HAZARD_GUARD else ExecutionPath.COMMAND_AGENT,
            sessionId = request.sessionId,
            userId = principal?.userId,
            role = principal?.roles?.firstOrNull(),
            userInput = request.description.ifBlank { null },
            workflowId = result.requestId,
            workflowName = request.name,
            intent = "DACS",
            taskType = request.toolName,
            status = status.name,
            governanceApproved = result.isApproved,
            riskLevel = (result.riskLevel ?: riskLevel).name,
            deniedBy = result.personaOpinions.firstOrNull { it.vote.name == "REJECT" }?.persona?.name,
            projectId = principal?.projectId,
            gateTraceJson = json.encodeToString(DecisionTrace.serializer(), trace),
            dacsRiskLevel = (result.riskLevel ?: riskLevel).name
        )
        // Without an audit store nothing is saved; the response is still sent, but later lookups
        // of this id answer 503.
        SoltemexRegistry.auditStore?.insert(record)
        call.respond(ApiResponse.success(record.toDecision()))
    }

    /** The user's approval (with the reason that overrides the vote) or rejection. */
    private suspend fun PipelineContext<Unit, ApplicationCall>.answer(approve: Boolean) {
        val latest = latestRecord() ?: return
        val decisionId = latest.workflowId!!
        // Decided records are final: a second answer gets 409, and this is checked before the body
        // is read.
        if (latest.status == DecisionStatus.APPROVED.name || latest.status == DecisionStatus.REJECTED.name) {
            return call.respond(HttpStatusCode.Conflict,
                ApiResponse.failure<Unit>(ApiError("ALREADY_DECIDED", "Decision $decisionId is ${latest.status}")))
        }
        val reason = call.receive<DecisionOverrideRequest>().reason
        // Only approval needs a non-blank reason; rejecting accepts a missing one, which is stored
        // as a null override reason.
        if (approve && reason.isNullOrBlank()) {
            return call.respond(HttpStatusCode.BadRequest,
                ApiResponse.failure<Unit>(ApiError("REASON_REQUIRED", "Approving an unapproved action needs a reason")))
        }
        val principal = call.principal<UserPrincipal>()
        // A new record, not an update. The earlier record's fields are kept and the id and time
        // are fresh. The caller's identity replaces the stored one when present, and the hash
        // fields are cleared rather than copied.
        val record = latest.copy(
            auditId = java.util.UUID.randomUUID().toString(),
            timestamp = java.time.Instant.now(),
            userId = principal?.userId ?: latest.userId,
            role = principal?.roles?.firstOrNull() ?: latest.role,
            intent = if (approve) "DACS_APPROVE" else "DACS_REJECT",
            status = if (approve) DecisionStatus.APPROVED.name else DecisionStatus.REJECTED.name,
            governanceApproved = approve,
            deniedBy = if (approve) null else "USER",
            userOverrideReason = reason,
            previousHash = null,
            recordHash = null
        )
        SoltemexRegistry.auditStore?.insert(record)
        // Approval answers with the updated decision; rejection answers with a RejectionResponse
        // carrying the decision id and the given reason.
        if (approve) call.respond(ApiResponse.success(record.toDecision()))
        else call.respond(ApiResponse.success(RejectionResponse(decisionId, true, reason)))
    }

    /** The latest audit record of the decision in the path; a 404 or 503 has been sent when null. */
    private suspend fun PipelineContext<Unit, ApplicationCall>.latestRecord(): AuditRecord? {
        val audit = SoltemexRegistry.auditStore
        // Every route that calls this has an {id} path segment, so the parameter is present.
        val id = call.parameters["id"]!!
        // Takes at most one record for the id and accepts it only if its intent starts with DACS,
        // which matches DACS, DACS_APPROVE and DACS_REJECT.
        val latest = audit?.findAll(AuditFilter(workflowId = id, limit = 1))?.firstOrNull { it.intent?.startsWith("DACS") == true }
        if (latest == null) {
            // Answers 503 when no store is configured and 404 when the store has no matching
            // record; both carry the NOT_FOUND code.
            call.respond(if (audit == null) HttpStatusCode.ServiceUnavailable else HttpStatusCode.NotFound,
                ApiResponse.failure<Unit>(ApiError("NOT_FOUND", "Decision not found: $id")))
        }
        return latest
    }

    private fun AuditRecord.toDecision(): DecisionResponse {
        // A missing or undecodable trace becomes null, so the reason falls back to an empty
        // string, votes to an empty list and escalated to false.
        val trace = gateTraceJson?.let { runCatching { json.decodeFromString(DecisionTrace.serializer(), it) }.getOrNull() }
        // The user's override reason, set by answer, takes precedence over the vote's reason from
        // the trace; decisionId falls back to the audit id when no workflow id is stored.
        return DecisionResponse(
            decisionId = workflowId ?: auditId,
            status = DecisionStatus.valueOf(status),
            riskLevel = dacsRiskLevel,
            reason = userOverrideReason ?: trace?.reason ?: "",
            votes = trace?.votes ?: emptyList(),
            escalated = trace?.escalated ?: false
        )
    }
}
