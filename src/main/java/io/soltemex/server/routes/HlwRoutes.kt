package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.route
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
    }
}

/**
 * Summary view: reports only how many nodes there are, not the nodes themselves, and leaves out
 * rawJson.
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

/**
 * Full view: unlike the summary it lists nodes, inputs and outputs, and adds rawJson. Node types
 * and the trigger type are sent as lowercased enum names.
 */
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
 * The run status keeps the enum constant's exact name, while each node record's type and status
 * are lowercased. Variables are passed through from the run context.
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
