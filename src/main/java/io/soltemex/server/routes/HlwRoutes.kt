/*
 * Registers the workflow HTTP API under /workflows: listing, creating, validating and inspecting
 * workflow text, test-running a single node, running stored workflows and reading their past runs,
 * plus owner-only edits for each workflow id. Handlers read entries from
 * ServiceRegistry.workflowMap() and write through ServiceRegistry save, rename, copy and delete
 * calls, then read the map again to build the answer. Access goes through visibleWorkflow, which
 * answers 404 when the caller may not see a workflow, and ownedWorkflow, which calls it first and
 * adds 403 for non-owners. Both send the error themselves and return null, so each handler returns
 * at once on null. The private mappers at the end turn registry entries into response DTOs.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.soltemex.hlw.model.HlwWorkflow
import io.soltemex.hlw.parser.HlwParseResult
import io.soltemex.hlw.parser.HlwParser
import io.soltemex.hlw.runner.ExecutionStatus
import io.soltemex.hlw.store.WorkflowRecord
import io.soltemex.hlw.validation.HlwInspector
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.hlw.HlwDeleteResponse
import io.soltemex.server.dto.hlw.HlwExecuteRequest
import io.soltemex.server.dto.hlw.HlwExecutionListResponse
import io.soltemex.server.dto.hlw.HlwExecutionSummary
import io.soltemex.server.dto.hlw.HlwInspectIssue
import io.soltemex.server.dto.hlw.HlwInspectResponse
import io.soltemex.server.dto.hlw.HlwMetadataUpdateRequest
import io.soltemex.server.dto.hlw.HlwNodeTestRequest
import io.soltemex.server.dto.hlw.HlwNodeTestResponse
import io.soltemex.server.dto.hlw.HlwRenameRequest
import io.soltemex.server.dto.hlw.HlwValidateResponse
import io.soltemex.server.dto.hlw.HlwVisibilityUpdateRequest
import io.soltemex.server.dto.hlw.HlwWorkflowCreateRequest
import io.soltemex.server.dto.hlw.HlwWorkflowListResponse
import io.soltemex.server.registry.ServiceRegistry
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import io.soltemex.server.dto.hlw.HlwExecutionResponse
import io.soltemex.server.dto.hlw.HlwNodeRecordDto
import io.soltemex.server.dto.hlw.HlwNodeSummary
import io.soltemex.server.dto.hlw.HlwWorkflowDetailResponse
import io.soltemex.server.dto.hlw.HlwWorkflowResponse
import io.soltemex.server.dto.hlw.WorkflowInputDto
import io.soltemex.server.dto.hlw.WorkflowOutputDto
import io.soltemex.server.registry.HlwExecutionEntry
import io.soltemex.server.registry.HlwWorkflowEntry

/**
 * HLW (High-Level Workflow) routes, mounted under /workflows.
 */
fun Route.hlwRoutes() {
    route("/workflows") {

        // GET /workflows — the caller's workflows and the shared ones
        get {
            // Anonymous calls get a null id here, and visibleTo then lets every workflow through.
            val userId = call.hlwUserId()
            val entries = ServiceRegistry.workflowMap().values
                .filter { it.visibleTo(userId) }
                .sortedByDescending { it.createdAt }
            // The count is the size of the filtered list, not of the whole map.
            call.respond(HlwWorkflowListResponse(entries.map { it.toResponse() }, entries.size))
        }

        // POST /workflows — parse, validate and save a workflow
        post {
            val request = call.receive<HlwWorkflowCreateRequest>()
            // A null result means parseOrRefuse has already answered 400, so the handler only
            // returns.
            val workflow = call.parseOrRefuse(request.workflow) ?: return@post
            val principal = call.principal<UserPrincipal>()
            val now = System.currentTimeMillis()
            // With no workflowStore, existing stays null and no conflict check happens. Posting an
            // id the caller already owns replaces that record and keeps its createdAt.
            val existing = ServiceRegistry.workflowStore?.findById(workflow.id)
            // ownedBy treats an anonymous caller or an unowned record as the owner, so only a
            // signed-in user posting over another user's id gets 409.
            if (existing != null && !existing.ownedBy(principal?.userId)) {
                call.respond(HttpStatusCode.Conflict, ErrorResponse("CONFLICT", "Workflow id already in use: ${workflow.id}"))
                return@post
            }
            // workflowJson keeps the text exactly as sent. Visibility is taken from the request,
            // then from the existing record, then defaults to PRIVATE.
            val record = WorkflowRecord(
                workflowId = workflow.id,
                name = workflow.name,
                description = workflow.description,
                workflowJson = request.workflow,
                userId = principal?.userId,
                projectId = principal?.projectId,
                visibility = request.visibility ?: existing?.visibility ?: "PRIVATE",
                createdAt = existing?.createdAt ?: now,
                updatedAt = now
            )
            ServiceRegistry.saveHlwWorkflow(record)
            // The answer is built from the map, not from the record, so a save that did not reach
            // the map is reported as 500.
            val entry = ServiceRegistry.workflowMap()[workflow.id]
            if (entry == null) {
                call.respond(HttpStatusCode.InternalServerError, ErrorResponse("NOT_SAVED", "Workflow could not be stored: ${workflow.id}"))
                return@post
            }
            call.respond(HttpStatusCode.Created, entry.toDetailResponse())
        }

        // POST /workflows/validate — structural validation of a workflow text
        post("/validate") {
            val request = call.receive<HlwWorkflowCreateRequest>()
            // Invalid text still gets status 200 here; the valid flag and messages carry the
            // outcome, unlike POST /workflows, which answers 400.
            call.respond(validate(request.workflow))
        }

        // POST /workflows/inspect — dry run, step checks and automatic fixes
        post("/inspect") {
            val request = call.receive<HlwWorkflowCreateRequest>()
            val workflow = call.parseOrRefuse(request.workflow) ?: return@post
            // Inspection runs with autoFix on, so the answer can hold a repaired workflow, but
            // nothing is stored.
            call.respond(inspect(workflow))
        }

        // POST /workflows/node-test — runs one node on the given variables
        post("/node-test") {
            val request = call.receive<HlwNodeTestRequest>()
            // The node is assembled as JSON with the fixed id "node-test" so that the parser's own
            // node rules apply. output defaults to "result", optional fields are added only when
            // present, and branch values are wrapped as JSON primitives. Any exception from
            // parsing becomes a 400 carrying its message.
            val node = try {
                HlwParser.parseNode(buildJsonObject {
                    put("id", "node-test")
                    put("type", request.type)
                    put("description", request.description)
                    request.input?.let { put("input", it) }
                    put("output", request.output ?: "result")
                    request.target?.let { put("target", it) }
                    request.hint?.let { put("hint", it) }
                    request.branches?.let { b -> put("branches", JsonObject(b.mapValues { JsonPrimitive(it.value) })) }
                })
            } catch (e: Exception) {
                call.respond(HttpStatusCode.BadRequest, ErrorResponse("BAD_REQUEST", "Invalid node: ${e.message}"))
                return@post
            }
            val principal = call.principal<UserPrincipal>()
            // runnerFor uses the caller's own runner when one is found and otherwise falls back to
            // a runner created without one.
            val runner = call.runnerFor(principal)
            val record = runner.testNode(node, request.variables)
            call.respond(
                HlwNodeTestResponse(
                    status = record.status.name.lowercase(),
                    output = record.output,
                    selectedBranch = record.selectedBranch,
                    durationMs = record.durationMs,
                    error = record.error
                )
            )
        }

        // GET /workflows/executions/{executionId}
        get("/executions/{executionId}") {
            // Ktor only matches this route when the segment is present, so the !! does not throw
            // here.
            val executionId = call.parameters["executionId"]!!
            val entry = ServiceRegistry.hlwExecution(executionId)
            val workflow = entry?.let { ServiceRegistry.workflowMap()[it.workflowId] }
            // A run whose workflow is no longer in the map is shown to any caller. A run whose
            // workflow is hidden from the caller gets the same 404 as a missing run.
            if (entry == null || (workflow != null && !workflow.visibleTo(call.hlwUserId()))) {
                call.respond(HttpStatusCode.NotFound, ErrorResponse.notFound("Execution", executionId))
                return@get
            }
            call.respond(entry.toExecutionResponse())
        }

        route("/{id}") {
            // GET /workflows/{id}
            get {
                val entry = call.visibleWorkflow() ?: return@get
                call.respond(entry.toDetailResponse())
            }

            // DELETE /workflows/{id}
            delete {
                // Whatever deleteHlwWorkflow returns is passed into the response unchanged.
                val entry = call.ownedWorkflow() ?: return@delete
                call.respond(HlwDeleteResponse(entry.id, ServiceRegistry.deleteHlwWorkflow(entry.id)))
            }

            // PUT /workflows/{id}/name
            put("/name") {
                val entry = call.ownedWorkflow() ?: return@put
                val request = call.receive<HlwRenameRequest>()
                // A blank name is refused with the validation-response shape, not with
                // ErrorResponse.
                if (request.name.isBlank()) {
                    call.respond(HttpStatusCode.BadRequest, HlwValidateResponse(false, listOf("Workflow name must not be blank")))
                    return@put
                }
                // When renameHlwWorkflow returns null, the rename is applied to the map entry
                // only. rawJson is regenerated from the renamed workflow so that the text and the
                // parsed workflow agree.
                if (ServiceRegistry.renameHlwWorkflow(entry.id, request.name) == null) {
                    val workflow = entry.workflow.copy(name = request.name)
                    ServiceRegistry.workflowMap()[entry.id] = entry.copy(workflow = workflow, rawJson = HlwParser.toJson(workflow))
                }
                // The entry is read again, so the answer shows the new name.
                call.respondEntry(entry.id)
            }

            // POST /workflows/{id}/copy — a copy under a new name, owned by the caller
            post("/copy") {
                // Copying only needs read access, not ownership.
                val entry = call.visibleWorkflow() ?: return@post
                val request = call.receive<HlwRenameRequest>()
                val copy = ServiceRegistry.copyHlwWorkflow(entry.id, request.name)
                if (copy == null) {
                    call.respond(HttpStatusCode.NotFound, ErrorResponse.notFound("Workflow", entry.id))
                    return@post
                }
                val principal = call.principal<UserPrincipal>()
                // If the copy's owner differs from a signed-in caller, the copy is saved again as
                // the caller's and made PRIVATE. Anonymous callers keep the copy as
                // copyHlwWorkflow produced it.
                if (principal != null && copy.userId != principal.userId) {
                    ServiceRegistry.saveHlwWorkflow(copy.copy(userId = principal.userId, visibility = "PRIVATE"))
                }
                // The answer is 201 and describes the copy under its new id, not the source
                // workflow.
                call.respondEntry(copy.workflowId, HttpStatusCode.Created)
            }

            // PUT /workflows/{id}/visibility
            put("/visibility") {
                val entry = call.ownedWorkflow() ?: return@put
                val request = call.receive<HlwVisibilityUpdateRequest>()
                // When a stored record exists, the change goes through saveHlwWorkflow with a
                // fresh updatedAt; otherwise only the map entry is replaced. The visibility value
                // itself is not checked here.
                val record = ServiceRegistry.workflowStore?.findById(entry.id)
                if (record != null) ServiceRegistry.saveHlwWorkflow(record.copy(visibility = request.visibility, updatedAt = System.currentTimeMillis()))
                else ServiceRegistry.workflowMap()[entry.id] = entry.copy(visibility = request.visibility)
                call.respondEntry(entry.id)
            }

            // PUT /workflows/{id}/metadata — note and color
            put("/metadata") {
                val entry = call.ownedWorkflow() ?: return@put
                val request = call.receive<HlwMetadataUpdateRequest>()
                val record = ServiceRegistry.workflowStore?.findById(entry.id)
                // Note and color are always replaced together from the request, through the same
                // store-or-map choice as visibility.
                if (record != null) ServiceRegistry.saveHlwWorkflow(record.copy(note = request.note, color = request.color, updatedAt = System.currentTimeMillis()))
                else ServiceRegistry.workflowMap()[entry.id] = entry.copy(note = request.note, color = request.color)
                call.respondEntry(entry.id)
            }

            // POST /workflows/{id}/validate
            post("/validate") {
                val entry = call.visibleWorkflow() ?: return@post
                // This checks the stored rawJson text, which after a map-only rename is the
                // regenerated JSON.
                call.respond(validate(entry.rawJson))
            }

            // POST /workflows/{id}/inspect
            post("/inspect") {
                val entry = call.visibleWorkflow() ?: return@post
                call.respond(inspect(entry.workflow))
            }

            // POST /workflows/{id}/execute — runs the workflow and keeps the run
            post("/execute") {
                val entry = call.visibleWorkflow() ?: return@post
                val request = call.receive<HlwExecuteRequest>()
                val principal = call.principal<UserPrincipal>()
                val runner = call.runnerFor(principal)
                val requestedBy = principal?.userId ?: "anonymous"
                // A requested role is kept only if the call is anonymous or the caller holds that
                // role. Otherwise the first of the caller's roles is used, then "OPERATOR".
                // Example: a caller with roles [A, B] who asks for C runs as A, while an anonymous
                // call asking for C runs as C.
                val role = request.role?.takeIf { principal == null || principal.roles?.contains(it) == true }
                    ?: principal?.roles?.firstOrNull() ?: "OPERATOR"
                var result = runner.run(entry.workflow, request.variables, requestedBy, role)
                // The repair happens only after a FAILED run and only when the inspector returns a
                // fixed workflow. The stored execution keeps just the last result, so a failed
                // first attempt is not recorded separately.
                if (request.fix && result.status == ExecutionStatus.FAILED) {
                    // One automatic repair: the inspector's fixed workflow is run once more.
                    HlwInspector.inspect(entry.workflow, autoFix = true).fixedWorkflow?.let { fixed ->
                        result = runner.run(fixed, request.variables, requestedBy, role)
                    }
                }
                // Each run gets a random UUID and an ISO-8601 completion time from
                // Instant.toString. projectId comes from the workflow entry, not from the caller.
                val execution = io.soltemex.server.registry.HlwExecutionEntry(
                    executionId = UUID.randomUUID().toString(),
                    workflowId = entry.id,
                    result = result,
                    completedAt = Instant.now().toString(),
                    projectId = entry.projectId
                )
                ServiceRegistry.storeHlwExecution(execution)
                call.respond(execution.toExecutionResponse())
            }

            // GET /workflows/{id}/executions
            get("/executions") {
                val entry = call.visibleWorkflow() ?: return@get
                val runs = ServiceRegistry.hlwExecutionsOf(entry.id).map {
                    // Summary status is the enum name as is, while node-test answers lowercase it.
                    HlwExecutionSummary(it.executionId, it.workflowId, it.result.status.name, it.result.totalDurationMs, it.completedAt)
                }
                call.respond(HlwExecutionListResponse(runs, runs.size))
            }
        }
    }
}

/** The caller's user id (null when the call is not signed in). */
private fun ApplicationCall.hlwUserId(): String? = principal<UserPrincipal>()?.userId

/** Anonymous calls see every workflow; a signed-in user sees their own, the unowned and the shared ones. */
private fun HlwWorkflowEntry.visibleTo(userId: String?): Boolean =
    userId == null || ownerId == null || ownerId.toString() == userId || visibility != "PRIVATE"

/**
 * An anonymous caller or an unowned record counts as owned; otherwise the two user ids must be
 * equal.
 */
private fun WorkflowRecord.ownedBy(userId: String?): Boolean = userId == null || this.userId == null || this.userId == userId

/** The workflow {id} if the caller may see it; otherwise answers 404 and returns null. */
private suspend fun ApplicationCall.visibleWorkflow(): HlwWorkflowEntry? {
    val id = parameters["id"]!!
    val entry = ServiceRegistry.workflowMap()[id]
    // A missing workflow and a hidden one give the same 404.
    if (entry == null || !entry.visibleTo(hlwUserId())) {
        respond(HttpStatusCode.NotFound, ErrorResponse.notFound("Workflow", id))
        return null
    }
    return entry
}

/** The workflow {id} if the caller may change it (owner, or an unowned workflow); otherwise 404 / 403. */
private suspend fun ApplicationCall.ownedWorkflow(): HlwWorkflowEntry? {
    // Visibility is checked first, so a workflow the caller cannot see answers 404 rather than
    // 403.
    val entry = visibleWorkflow() ?: return null
    val userId = hlwUserId()
    // ownerId is compared through toString, so an ownerId of 42 matches the user id "42".
    if (userId != null && entry.ownerId != null && entry.ownerId.toString() != userId) {
        respond(HttpStatusCode.Forbidden, ErrorResponse("FORBIDDEN", "Only the owner may change workflow ${entry.id}"))
        return null
    }
    return entry
}

/**
 * Reads the entry again after a change, so the answer reflects what the registry holds now. It
 * answers 404 if the entry is gone and 200 unless another status is given.
 */
private suspend fun ApplicationCall.respondEntry(id: String, status: HttpStatusCode = HttpStatusCode.OK) {
    val entry = ServiceRegistry.workflowMap()[id]
    if (entry == null) respond(HttpStatusCode.NotFound, ErrorResponse.notFound("Workflow", id))
    else respond(status, entry.toDetailResponse())
}

/** Parses and validates [json]; a refusal is answered (400 with the parser's or validator's messages) and gives null. */
private suspend fun ApplicationCall.parseOrRefuse(json: String): HlwWorkflow? =
    when (val parsed = HlwParser.parseAndValidate(json)) {
        is HlwParseResult.Success -> parsed.workflow
        is HlwParseResult.ParseError -> {
            // Parse failures carry a single message prefixed with "Parse error: ".
            respond(HttpStatusCode.BadRequest, HlwValidateResponse(false, listOf("Parse error: ${parsed.message}")))
            null
        }
        is HlwParseResult.ValidationError -> {
            // Each validation error becomes "path: message" in the same order the validator gave.
            respond(HttpStatusCode.BadRequest, HlwValidateResponse(false, parsed.errors.map { "${it.path}: ${it.message}" }))
            null
        }
    }

/**
 * Runs the same checks as parseOrRefuse but returns the outcome instead of responding, so callers
 * always send it with status 200.
 */
private fun validate(json: String): HlwValidateResponse =
    when (val parsed = HlwParser.parseAndValidate(json)) {
        is HlwParseResult.Success -> HlwValidateResponse(true)
        is HlwParseResult.ParseError -> HlwValidateResponse(false, listOf("Parse error: ${parsed.message}"))
        is HlwParseResult.ValidationError -> HlwValidateResponse(false, parsed.errors.map { "${it.path}: ${it.message}" })
    }

/**
 * durationMs covers only the inspection call and the conversion of its issues, measured in
 * wall-clock milliseconds.
 */
private fun inspect(workflow: HlwWorkflow): HlwInspectResponse {
    val started = System.currentTimeMillis()
    val result = HlwInspector.inspect(workflow, autoFix = true)
    // Severity is sent as the lowercased enum name, along with whether the issue is fixable.
    fun HlwInspector.InspectIssue.dto() = HlwInspectIssue(path, message, severity.name.lowercase(), fixable)
    return HlwInspectResponse(
        valid = result.valid,
        errors = result.errors.map { it.dto() },
        warnings = result.warnings.map { it.dto() },
        autoFixed = result.fixedWorkflow != null,
        fixedWorkflow = result.fixedWorkflow?.let { HlwParser.toJson(it) },
        fixSummary = result.fixSummary,
        durationMs = System.currentTimeMillis() - started
    )
}

/** The runner on the caller's own LLM; without one, a runner whose LLM nodes report that none is set up. */
private fun ApplicationCall.runnerFor(principal: UserPrincipal?): io.soltemex.hlw.runner.HlwRunner =
    ServiceRegistry.findRunner(principal?.userId?.toLongOrNull(), principal?.projectId)
        ?: ServiceRegistry.createRunner(null)!!

/**
 * The list form carries only a node count; the detail form below lists the nodes, inputs, outputs,
 * trigger and rawJson.
 */
private fun HlwWorkflowEntry.toResponse() = HlwWorkflowResponse(
    id = id,
    name = workflow.name,
    description = workflow.description,
    version = workflow.version,
    nodeCount = workflow.nodes.size,
    createdAt = createdAt,
    visibility = visibility,
    ownerId = ownerId,
    origin = origin,
    note = note,
    color = color,
    genesisContext = genesisContext
)

private fun HlwWorkflowEntry.toDetailResponse() = HlwWorkflowDetailResponse(
    id = id,
    name = workflow.name,
    description = workflow.description,
    version = workflow.version,
    nodes = workflow.nodes.map { HlwNodeSummary(it.id, it.type.name.lowercase(), it.description) },
    inputs = workflow.inputs.map { WorkflowInputDto(it.name, it.type, it.description, it.required, it.defaultValue) },
    outputs = workflow.outputs.map { WorkflowOutputDto(it.name, it.type, it.description, it.sourceNode) },
    trigger = workflow.trigger.type.name.lowercase(),
    createdAt = createdAt,
    rawJson = rawJson,
    visibility = visibility,
    ownerId = ownerId,
    origin = origin,
    note = note,
    color = color,
    genesisContext = genesisContext
)

/**
 * variables are taken from the run's final context. The overall status keeps the enum name as is,
 * while node types and statuses are lowercased.
 */
private fun HlwExecutionEntry.toExecutionResponse() = HlwExecutionResponse(
    executionId = executionId,
    workflowId = workflowId,
    status = result.status.name,
    nodeRecords = result.nodeRecords.map { record ->
        HlwNodeRecordDto(
            nodeId = record.nodeId,
            nodeType = record.nodeType.name.lowercase(),
            status = record.status.name.lowercase(),
            durationMs = record.durationMs,
            error = record.error,
            selectedBranch = record.selectedBranch,
            iterationCount = record.iterationCount,
            gate = record.gate
        )
    },
    totalDurationMs = result.totalDurationMs,
    variables = result.context.variables,
    error = result.error
)
