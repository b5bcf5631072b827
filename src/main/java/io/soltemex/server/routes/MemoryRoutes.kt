/*
 * Serves the list, create, update and delete endpoints for project memories under
 * /projects/{projectId}/memories. Every handler first calls memoryAccess, which resolves the
 * store, project id and user id, writes any error response itself and returns null, so the handler
 * just returns. Update and delete also ask it to confirm that the memory in the path belongs to
 * this project and that the caller may change it. Memories are sent out through toDto, which
 * exposes the type as its enum name.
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
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.platform.model.MemoryType
import io.soltemex.platform.model.ProjectMemory
import io.soltemex.platform.model.ProjectRole
import io.soltemex.platform.store.PlatformStore
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.SoltemexRegistry

fun Route.memoryRoutes() {
    route("/projects/{projectId}/memories") { ProjectMemoriesRoutes() }
}

/**
 * The caller's memories in one project: list (`?q=` searches, `?all=true` includes archived),
 * create, update and delete. The caller must be a member of the project (or an admin); a memory is
 * changed by its author or the project's owner.
 */
@Suppress("FunctionName")
private fun Route.ProjectMemoriesRoutes() {
    get {
        // A null result means memoryAccess has already responded, so the handler only stops.
        val (ps, projectId, userId) = memoryAccess(requireOwner = false) ?: return@get
        val q = call.request.queryParameters["q"]
        // A non-blank q takes precedence, and `all` is then ignored; otherwise archived memories
        // are included only when all is exactly "true", so "TRUE" still lists active ones only.
        val memories = if (!q.isNullOrBlank()) ps.searchProjectMemories(userId, projectId, q)
            else ps.listProjectMemories(userId, projectId, activeOnly = call.request.queryParameters["all"] != "true")
        call.respond(ApiResponse.success(memories.map { it.toDto() }))
    }

    post {
        val (ps, projectId, userId) = memoryAccess(requireOwner = false) ?: return@post
        val request = call.receive<ProjectMemoryRequest>()
        // The type is matched to a MemoryType name ignoring case; a missing or unknown type gets
        // 400 before title and content are checked.
        val type = request.type?.let { t -> MemoryType.entries.firstOrNull { it.name.equals(t, ignoreCase = true) } }
            ?: return@post call.respond(HttpStatusCode.BadRequest,
                ApiResponse.failure<ProjectMemoryDto>(ApiError("INVALID_TYPE", "type must be one of ${MemoryType.entries}")))
        if (request.title.isNullOrBlank() || request.content.isNullOrBlank()) {
            return@post call.respond(HttpStatusCode.BadRequest,
                ApiResponse.failure<ProjectMemoryDto>(ApiError("INVALID_REQUEST", "title and content are required")))
        }
        // Absent keywords are stored as an empty string.
        val saved = ps.saveProjectMemory(ProjectMemory(
            userId = userId, projectId = projectId, type = type, title = request.title,
            content = request.content, keywords = request.keywords ?: ""
        ))
        call.respond(HttpStatusCode.Created, ApiResponse.success(saved.toDto()))
    }

    put("/{memoryId}") {
        val (ps, _, _) = memoryAccess(requireOwner = true) ?: return@put
        // memoryAccess with requireOwner has already parsed this id and found the memory in this
        // project, so the parse cannot fail here.
        val memoryId = call.parameters["memoryId"]!!.toLong()
        val request = call.receive<ProjectMemoryRequest>()
        ps.updateProjectMemory(memoryId, request.title, request.content, request.keywords)
        call.respond(ApiResponse.success(ps.getProjectMemory(memoryId)!!.toDto()))
    }

    delete("/{memoryId}") {
        val (ps, _, _) = memoryAccess(requireOwner = true) ?: return@delete
        call.respond(ApiResponse.success(mapOf("deleted" to ps.deleteProjectMemory(call.parameters["memoryId"]!!.toLong()))))
    }
}

/**
 * Checks the caller may use the project's memories, and with [requireOwner] that the memory in the
 * path is theirs or they own the project; answers the error itself and returns null otherwise.
 */
private suspend fun PipelineContext<Unit, ApplicationCall>.memoryAccess(
    requireOwner: Boolean
): Triple<PlatformStore, Long, Long>? {
    val ps = SoltemexRegistry.platformStore
    val principal = call.principal<UserPrincipal>()
    val projectId = call.parameters["projectId"]?.toLongOrNull()
    val userId = principal?.userId?.toLongOrNull()
    // Sends the error and yields null, so each check can return its result directly.
    val fail: suspend (HttpStatusCode, String, String) -> Nothing? = { status, code, message ->
        call.respond(status, ApiResponse.failure<Unit>(ApiError(code, message))); null
    }
    if (ps == null) return fail(HttpStatusCode.ServiceUnavailable, "PLATFORM_UNAVAILABLE", "Platform store not configured")
    if (principal == null || projectId == null || userId == null) return fail(HttpStatusCode.BadRequest, "INVALID_REQUEST", "project id and user required")
    // A membership row's role wins; a non-member who owns the project counts as OWNER; anyone else
    // has no role.
    val role = ps.findMember(projectId, userId)?.role
        ?: ProjectRole.OWNER.takeIf { ps.findProjectById(projectId)?.ownerUserId == userId }
    // An admin without a role passes here but still has a null role below, so with requireOwner an
    // admin may change only memories they wrote.
    if (role == null && "admin" !in principal.roles) return fail(HttpStatusCode.Forbidden, "FORBIDDEN", "Not a project member")
    if (requireOwner) {
        // An unparsable id, a missing memory and a memory from another project all answer 404
        // alike.
        val memory = call.parameters["memoryId"]?.toLongOrNull()?.let { ps.getProjectMemory(it) }
            ?.takeIf { it.projectId == projectId }
            ?: return fail(HttpStatusCode.NotFound, "NOT_FOUND", "Memory not found")
        // Example: user 5 editing user 7's memory passes only if user 5's role is OWNER.
        if (memory.userId != userId && role?.isOwner() != true) return fail(HttpStatusCode.Forbidden, "FORBIDDEN", "Not your memory")
    }
    return Triple(ps, projectId, userId)
}

private fun ProjectMemory.toDto() = ProjectMemoryDto(
    id = id,
    type = type.name,
    title = title,
    content = content,
    keywords = keywords,
    createdAt = createdAt,
    updatedAt = updatedAt,
    isActive = isActive
)

private fun ProjectRole.isOwner() = this == ProjectRole.OWNER
