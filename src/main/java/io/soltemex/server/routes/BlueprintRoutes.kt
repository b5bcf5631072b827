/*
 * Serves listing, fetching and deleting blueprints under /blueprints, each handler first reading
 * the shared context from ApiContext.current. When that context is absent, listing returns an
 * empty page and fetch or delete answer 404. When the call carries a user ID, every lookup goes
 * through that user's blueprints from listByUser, and with no user ID the whole store is
 * reachable. Stored Blueprint objects are turned into response DTOs by the private mapping
 * functions at the end of the file, which derive a linear node chain from the order of the steps.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.soltemex.blueprint.Blueprint
import io.soltemex.server.dto.blueprint.BlueprintEdge
import io.soltemex.server.dto.blueprint.BlueprintNode
import io.soltemex.server.dto.blueprint.BlueprintResponse
import io.soltemex.server.dto.blueprint.BlueprintStatus
import io.soltemex.server.dto.blueprint.BlueprintStructure
import io.soltemex.server.dto.blueprint.BlueprintSummary

// ============================================================================
// Blueprint Routes
// ============================================================================

/**
 * Blueprint 조회 및 삭제
 *
 * - 조회/목록/삭제만 수행
 */
fun Route.blueprintRoutes() {
    route("/blueprints") {

        // GET /blueprints - 목록 조회
        get {
            // A null context means there is no blueprint store, so each handler answers without
            // touching storage.
            val holder = ApiContext.current?.context

            if (holder == null) {
                // 데모 모드: 빈 목록 반환
                call.respond(
                    ListBlueprintsResponse(
                        blueprints = emptyList(),
                        total = 0,
                        limit = 20,
                        offset = 0
                    )
                )
                return@get
            }

            val userId = call.getUserIdOrNull()

            // 사용자 ID가 있으면 해당 사용자의 Blueprint만, 없으면 전체 (개발 모드)
            val summaries = if (userId != null) {
                holder.blueprintStore.listByUser(userId).map { it.toSummary() }
            } else {
                holder.blueprintStore.getAll().map { it.toSummary() }
            }

            // Total is the size of the full summary list, and limit and offset are constants that
            // are not applied to it, so every matching blueprint is returned in one response.
            call.respond(
                ListBlueprintsResponse(
                    blueprints = summaries,
                    total = summaries.size,
                    limit = 20,
                    offset = 0
                )
            )
        }

        // GET /blueprints/{blueprintId} - 조회
        get("/{blueprintId}") {
            // The route template declares blueprintId, so Ktor always supplies this parameter when
            // the handler runs.
            val blueprintId = call.parameters["blueprintId"]!!
            val holder = ApiContext.current?.context

            if (holder == null) {
                call.respond(HttpStatusCode.NotFound,
                    ErrorResponse.notFound("Blueprint", blueprintId))
                return@get
            }

            val userId = call.getUserIdOrNull()

            // BlueprintStore에서 조회 (사용자 ID가 있으면 해당 사용자의 Blueprint만, 없으면 전체 (개발 모드))
            val blueprint = if (userId != null) {
                // Scanning only the user's own blueprints means an ID owned by someone else gets
                // the same 404 as an ID that does not exist.
                holder.blueprintStore.listByUser(userId).firstOrNull { it.id == blueprintId }
            } else {
                // With no user ID, the lookup goes straight to the store by ID with no ownership
                // filter.
                holder.blueprintStore.get(blueprintId)
            }

            if (blueprint == null) {
                call.respond(HttpStatusCode.NotFound,
                    ErrorResponse.notFound("Blueprint", blueprintId))
                return@get
            }

            call.respond(blueprint.toResponse())
        }

        // DELETE /blueprints/{blueprintId} - 삭제
        delete("/{blueprintId}") {
            val blueprintId = call.parameters["blueprintId"]!!

            val holder = ApiContext.current?.context

            if (holder == null) {
                call.respond(HttpStatusCode.NotFound,
                    ErrorResponse.notFound("Blueprint", blueprintId))
                return@delete
            }

            // The ownership check must come before the delete call, since delete itself takes only
            // the ID and would remove any user's blueprint.
            val userId = call.getUserIdOrNull()

            // 사용자 ID가 있으면 해당 사용자의 Blueprint만 삭제 가능, 없으면 전체 (개발 모드)
            if (userId != null &&
                holder.blueprintStore.listByUser(userId).none { it.id == blueprintId }
            ) {
                call.respond(HttpStatusCode.NotFound,
                    ErrorResponse.notFound("Blueprint", blueprintId))
                return@delete
            }

            // BlueprintStore에서 삭제
            val removed = holder.blueprintStore.delete(blueprintId)
            // Delete reports whether something was removed: true gives 204 with no body, and false
            // gives the same 404 as an unknown ID.
            if (removed) {
                call.respond(HttpStatusCode.NoContent)
            } else {
                call.respond(HttpStatusCode.NotFound,
                    ErrorResponse.notFound("Blueprint", blueprintId))
            }
        }
    }
}

// ============================================================================
// Blueprint Mapping Functions
// ============================================================================

/**
 * Blueprint → BlueprintSummary 변환
 */
private fun Blueprint.toSummary(): BlueprintSummary {
    // Status is always APPROVED whatever the stored blueprint holds, and nodeCount is the number
    // of steps.
    return BlueprintSummary(
        blueprintId = id,
        specId = specSnapshot.specId,
        status = BlueprintStatus.APPROVED,
        nodeCount = steps.size,
        createdAt = metadata.createdAt
    )
}

/**
 * Blueprint → BlueprintResponse 변환
 * 응답 구조: { nodes: [...], edges: [...] }
 */
private fun Blueprint.toResponse(): BlueprintResponse {
    // steps[] → nodes[] 변환
    val nodes = steps.mapIndexed { index, step ->
        BlueprintNode(
            nodeId = step.stepId,
            type = step.type.name,
            config = step.params,
            dependencies = if (index > 0) listOf(steps[index - 1].stepId) else null
        )
    }

    // nodes 간 연결 → edges[] 생성
    val edges = steps.zipWithNext().map { (from, to) ->
        BlueprintEdge(from = from.stepId, to = to.stepId)
    }

    // Nodes follow the step order, and each node lists only the step before it as a dependency.
    // For example, steps A, B, C give nodes A (null), B ([A]), C ([B]) and edges A→B and B→C. A
    // single step gives no edges, and validatedAt is always null.
    return BlueprintResponse(
        blueprintId = id,
        specId = specSnapshot.specId,
        status = BlueprintStatus.APPROVED,
        structure = BlueprintStructure(nodes = nodes, edges = edges),
        createdAt = metadata.createdAt,
        validatedAt = null
    )
}
