/*
 * Exposes the session endpoints behind authentication and hands each route to a handler object.
 * Every handler that acts on one session first calls ownedSession, which gets the session only for
 * its owner and answers 403 otherwise. Handlers read the caller from the authenticated
 * UserPrincipal, work through ServiceRegistry.sessionManager and wrap the result in ApiResponse.
 * Delete and abort both stop a running turn through ChatResumeJobs.cancelJob. Upload writes
 * multipart files into the session's sandbox folder and feeds their extracted text into a document
 * store created on the session the first time it is needed.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.content.streamProvider
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.principal
import io.ktor.server.request.receiveMultipart
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.soltemex.governor.ConversationSession
import io.soltemex.governor.SessionDocumentStore
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.session.ControlResponse
import io.soltemex.server.dto.session.SessionListResponse
import io.soltemex.server.dto.session.UpdateSessionRequest
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.util.FileTextExtractor
import java.nio.file.Files

object AuthRouteConfig {
    /**
     * This is a member extension, so it can be called only where AuthRouteConfig is in scope as a
     * receiver, for example inside with(AuthRouteConfig).
     */
    fun Route.configureAuthRoutes() {
        // FirstSuccessful tries the JWT provider and then the API-key provider, and the first one
        // that authenticates supplies the principal. A request that neither accepts is rejected
        // before any route below runs.
        authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {
            post { CreateSessionHandler.handle(call) }
            get { ListSessionsHandler.handle(call) }
            get("/{id}") { GetSessionHandler.handle(call) }
            patch("/{id}") { UpdateSessionHandler.handle(call) }
            delete("/{id}") { DeleteSessionHandler.handle(call) }
            post("/{id}/chat") { invokeChat(this) }
            post("/{id}/upload-file") { UploadFileHandler.handle(call) }
            post("/{id}/abort") { AbortHandler.handle(call) }
            get("/server-info") {
                // This !! holds only if both providers set a UserPrincipal; any other principal
                // type throws here.
                val principal = call.principal<UserPrincipal>()!!
                // Ktor ranks a constant path segment above a parameter, so "/server-info" reaches
                // this route rather than GET "/{id}" with id "server-info". Registration order
                // does not change this.
                val dto = AiSessionRoutes.buildServerInfo(principal.userId)
                call.respond(ApiResponse.success(dto))
            }
            get("/{id}/state") { StateHandler.handle(call) }
            get("/{id}/statistics") { sessionStatistics() }
            get("/{id}/history") { sessionHistory() }
            // The control routes are nested inside the authenticate block, so they also require
            // one of the two providers.
            route("/{id}/control") { registerControlRoutes(this) }
        }
    }
}

/** The session of the path's {id} when the caller owns it; otherwise answers 403 and returns null. */
private suspend fun ownedSession(call: ApplicationCall): Pair<UserPrincipal, ConversationSession>? {
    val principal = call.principal<UserPrincipal>()!!
    val sessionId = call.parameters["id"] ?: throw IllegalArgumentException("Session ID required")
    // Ownership is checked before the lookup, so a non-owner gets 403 without the session being
    // fetched. An owner whose session is no longer registered gets the NoSuchElementException
    // below instead.
    if (!ServiceRegistry.sessionManager.isOwner(principal.userId, sessionId)) {
        call.respond(HttpStatusCode.Forbidden, ApiResponse.failure<Unit>(ApiError("FORBIDDEN", "Not session owner")))
        return null
    }
    val session = ServiceRegistry.sessionManager.getSession(sessionId)
        ?: throw NoSuchElementException("Session not found: $sessionId")
    return principal to session
}

/** POST /sessions — a new session of the caller (in the caller's project). */
internal object CreateSessionHandler {
    suspend fun handle(call: ApplicationCall) {
        val principal = call.principal<UserPrincipal>()!!
        // Only the first role is passed on. Roles ["ADMIN","VIEWER"] give "ADMIN", and an empty
        // role list gives "OPERATOR".
        val role = principal.roles.firstOrNull() ?: "OPERATOR"
        val session = ServiceRegistry.sessionManager.createSession(principal.userId, role, principal.projectId)
        // The response is built from the manager's session info rather than from the returned
        // session, so that info is read right after creation.
        val info = ServiceRegistry.sessionManager.getSessionInfo(session.sessionId)
            ?: throw IllegalStateException("Session not registered: ${session.sessionId}")
        call.respond(HttpStatusCode.Created, ApiResponse.success(info.toSessionResponse()))
    }
}

/** GET /sessions — the caller's sessions (in the caller's project), newest first. */
internal object ListSessionsHandler {
    suspend fun handle(call: ApplicationCall) {
        val principal = call.principal<UserPrincipal>()!!
        val sessions = ServiceRegistry.sessionManager.listUserSessions(principal.userId, principal.projectId)
            .map { it.toSessionResponse() }
        // The count is the size of the list returned, not a total across pages or projects.
        call.respond(ApiResponse.success(SessionListResponse(sessions, sessions.size)))
    }
}

/** GET /sessions/{id} — one session of the caller; marks it viewed. */
internal object GetSessionHandler {
    suspend fun handle(call: ApplicationCall) {
        val (_, session) = ownedSession(call) ?: return
        // The view is marked before the info is read, so the info returned is taken after the
        // mark.
        ServiceRegistry.sessionManager.touchViewed(session.sessionId)
        val info = ServiceRegistry.sessionManager.getSessionInfo(session.sessionId)
            ?: throw NoSuchElementException("Session not found: ${session.sessionId}")
        call.respond(ApiResponse.success(info.toSessionResponse()))
    }
}

/** PATCH /sessions/{id} — rename the session and set or clear its colour tag. */
internal object UpdateSessionHandler {
    suspend fun handle(call: ApplicationCall) {
        val (principal, session) = ownedSession(call) ?: return
        // A null body fails here before any field is changed.
        val request = call.receiveNullable<UpdateSessionRequest>()
            ?: throw IllegalArgumentException("Invalid update request")
        val manager = ServiceRegistry.sessionManager
        // A missing or blank title leaves the title as it is. A title of "  Plan " is stored as
        // "Plan".
        request.title?.takeIf { it.isNotBlank() }?.let { manager.updateSessionTitle(principal.userId, session.sessionId, it.trim()) }
        when {
            // removeColor wins over color. A request with removeColor true and color "red" clears
            // the tag.
            request.removeColor -> manager.updateSessionColor(principal.userId, session.sessionId, null)
            request.color != null -> manager.updateSessionColor(principal.userId, session.sessionId, request.color)
        }
        // The info is read again after both updates, so the response shows the values after the
        // change.
        val info = manager.getSessionInfo(session.sessionId)
            ?: throw NoSuchElementException("Session not found: ${session.sessionId}")
        call.respond(ApiResponse.success(info.toSessionResponse()))
    }
}

/** DELETE /sessions/{id} — stops its turn and ends the session (record, history and sandbox go). */
internal object DeleteSessionHandler {
    suspend fun handle(call: ApplicationCall) {
        val (principal, session) = ownedSession(call) ?: return
        // The turn is cancelled before the session ends. The result of cancelJob is ignored, so
        // the delete succeeds whether or not a turn was running.
        ChatResumeJobs.cancelJob(session.sessionId)
        ServiceRegistry.sessionManager.endSession(principal.userId, session.sessionId)
        call.respond(ApiResponse.success(ControlResponse(success = true, message = "Session deleted")))
    }
}

/**
 * POST /sessions/{id}/upload-file (multipart) — stores each file in the session's folder of the
 * sandbox and adds its text to the session's documents.
 */
internal object UploadFileHandler {
    suspend fun handle(call: ApplicationCall) {
        val (principal, session) = ownedSession(call) ?: return
        val sandbox = SandboxRoutes.findOrCreateUserHome(principal.userId, session.sessionId)
        val saved = mutableListOf<SandboxFileEntry>()
        call.receiveMultipart().forEachPart { part ->
            if (part is PartData.FileItem) {
                // Only the last path element of the client's name is kept, for either separator,
                // so "docs/a\b.txt" becomes "b.txt". Two files with the same name in one request
                // write to the same target, so the second replaces the first on disk, and both are
                // listed.
                val name = part.originalFileName?.substringAfterLast('/')?.substringAfterLast('\\')?.takeIf { it.isNotBlank() }
                    ?: "upload-${System.currentTimeMillis()}"
                val target = SandboxRoutes.resolveSessionPath(sandbox, session.sessionId, name)
                // A null target skips the part, which is then neither written nor listed.
                if (target != null) {
                    // The whole file is read into memory once, and the same bytes are both written
                    // to disk and given to the extractor.
                    val bytes = part.streamProvider().use { it.readBytes() }
                    Files.createDirectories(target.parent)
                    Files.write(target, bytes)
                    // An extraction failure counts as no text, so the file is still saved and
                    // listed.
                    val text = runCatching { FileTextExtractor.extract(bytes, name) }.getOrNull()
                    if (!text.isNullOrBlank()) {
                        // The store is attached to the session on the first file that yields text.
                        // Later uploads add to that same store.
                        val documents = session.documents ?: SessionDocumentStore().also { session.documents = it }
                        documents.ingest(text, name)
                    }
                    saved += SandboxFileEntry(
                        name = name,
                        path = sandbox.path.relativize(target).toString().replace('\\', '/'),
                        size = bytes.size.toLong(),
                        modified = Files.getLastModifiedTime(target).toInstant().toString(),
                    )
                }
            }
            // Every part is disposed, including form fields and skipped files.
            part.dispose()
        }
        // A 400 is returned when nothing was stored, which covers requests with only form fields
        // and requests whose every target resolved to null.
        if (saved.isEmpty()) {
            call.respond(HttpStatusCode.BadRequest, ApiResponse.failure<Unit>(ApiError("NO_FILE", "No file in the request")))
            return
        }
        call.respond(ApiResponse.success(saved))
    }
}

/** POST /sessions/{id}/abort — stops the session's running turn. */
internal object AbortHandler {
    suspend fun handle(call: ApplicationCall) {
        val (_, session) = ownedSession(call) ?: return
        // The boolean says whether a turn was running. When none was, the reply is still a success
        // response with success = false.
        val aborted = ChatResumeJobs.cancelJob(session.sessionId)
        call.respond(ApiResponse.success(ControlResponse(
            success = aborted,
            message = if (aborted) "Turn aborted" else "No running turn",
        )))
    }
}

/** GET /sessions/{id}/state — the session's tasks, the active one first. */
internal object StateHandler {
    suspend fun handle(call: ApplicationCall) {
        val (_, session) = ownedSession(call) ?: return
        val active = session.context.activeTaskId
        // Sorting on a Boolean puts true after false, so the descending order places the active
        // task first. The stable sort keeps the other tasks in map order, and when no task matches
        // the order stays unchanged.
        val tasks = session.context.tasks.values.sortedByDescending { it.id == active }.map { it.toTaskSummary() }
        call.respond(ApiResponse.success(tasks))
    }
}
