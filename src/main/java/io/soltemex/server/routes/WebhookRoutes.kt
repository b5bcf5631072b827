/*
 * Registers POST /webhooks/{workflowId}, which triggers a stored workflow from an external call.
 * It looks up the workflow in ServiceRegistry and reads the body into run variables. It then runs
 * the workflow synchronously on a runner for the owner and project, stores the result as an
 * execution entry, and replies with a short summary.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.soltemex.server.registry.HlwExecutionEntry
import io.soltemex.server.registry.ServiceRegistry
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonPrimitive

/**
 * 외부 웹훅 라우트 (/webhooks).
 */
fun Route.webhookRoutes() {
    route("/webhooks") {

        // POST /webhooks/{workflowId} — runs the workflow as its owner with the payload's data as
        // variables (plus `_webhook_source`), and keeps the run like any other.
        post("/{workflowId}") {
            // The route pattern always binds workflowId, so the non-null assertion cannot fail
            // here.
            val workflowId = call.parameters["workflowId"]!!
            val entry = ServiceRegistry.workflowMap()[workflowId]
            // An unknown id is answered with 404 before the request body is read.
            if (entry == null) {
                call.respond(HttpStatusCode.NotFound, ErrorResponse.notFound("Workflow", workflowId))
                return@post
            }
            val request = call.receive<WebhookTriggerRequest>()
            // Taken before the run, while completedAt is taken after it, so the two times bracket
            // the run.
            val triggeredAt = Instant.now().toString()
            // Later pairs win in Map plus. For example, data {"a":1} with source "ci" gives
            // {"a":1,"_webhook_source":"ci"}, and a data key named _webhook_source is replaced.
            val variables = request.data + listOfNotNull(request.source?.let { "_webhook_source" to JsonPrimitive(it) })
            // When no runner matches the owner and project, a new one is created with a null
            // argument; a null result here throws.
            val runner = ServiceRegistry.findRunner(entry.ownerId, entry.projectId) ?: ServiceRegistry.createRunner(null)!!
            // Unowned workflows are recorded as requested by "webhook", and every webhook run uses
            // the OPERATOR role.
            val result = runner.run(entry.workflow, variables, requestedBy = entry.ownerId?.toString() ?: "webhook", systemRole = "OPERATOR")
            val execution = HlwExecutionEntry(
                executionId = UUID.randomUUID().toString(),
                workflowId = workflowId,
                result = result,
                completedAt = Instant.now().toString(),
                projectId = entry.projectId
            )
            ServiceRegistry.storeHlwExecution(execution)
            call.respond(
                WebhookTriggerResponse(
                    executionId = execution.executionId,
                    workflowId = workflowId,
                    status = result.status.name,
                    nodeCount = result.nodeRecords.size,
                    durationMs = result.totalDurationMs,
                    triggeredAt = triggeredAt
                )
            )
        }
    }
}
