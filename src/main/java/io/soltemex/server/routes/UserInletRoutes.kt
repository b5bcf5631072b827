/*
 * Serves the /inlets/mine routes, which let a signed-in user list, create, edit and delete the
 * inlets they created. Every handler starts with userInletStore. It answers 401 or 503 and yields
 * null when the caller's id or a store is missing. The edit and delete handlers then call
 * ownInlet, which answers 404 unless the inlet exists and was created by the caller. Each write
 * goes to the InletStore and is matched by starting or stopping the inlet on SoltemexRegistry, so
 * what runs follows the stored settings.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.soltemex.inlet.InletConfig
import io.soltemex.inlet.InletStore
import io.soltemex.server.registry.SoltemexRegistry

// ============================================================
// 사용자 개인 Inlet Routes
// ============================================================

fun Route.userInletRoutes() {
    route("/inlets/mine") {
        // GET — the inlets the caller created
        get {
            val (store, userId) = call.userInletStore() ?: return@get
            call.respond(store.listByCreator(userId).map { it.toResponse() })
        }

        // POST — a personal inlet in the caller's default project; messages run as the caller
        post {
            val (store, userId) = call.userInletStore() ?: return@post
            // The body is read only after the sign-in and store checks, so a caller who is not
            // signed in gets 401 before any parsing happens.
            val request = call.receive<UserInletCreateRequest>()
            // The !! relies on userInletStore having already answered 503 when platformStore is
            // null.
            val project = SoltemexRegistry.platformStore!!.ensureDefaultProject(userId)
            val created = store.create(
                InletConfig(
                    projectId = project.projectId,
                    channelType = request.channelType,
                    channelConfigJson = request.channelConfig,
                    botProfileJson = request.botProfile ?: "{}",
                    isActive = request.isActive ?: true,
                    createdByUserId = userId,
                    targetUserId = userId
                )
            )
            // Only an active inlet is started; an inactive one is only stored.
            if (created.isActive) SoltemexRegistry.startInlet(created)
            call.respond(HttpStatusCode.Created, created.toResponse())
        }

        // PUT /{inletId} — changed fields only; a running inlet restarts on the new settings
        put("/{inletId}") {
            val (store, userId) = call.userInletStore() ?: return@put
            val config = call.ownInlet(store, userId) ?: return@put
            val request = call.receive<UserInletUpdateRequest>()
            // Channel type, project and owner fields are carried over unchanged by copy; only
            // these three fields can be edited.
            val updated = config.copy(
                channelConfigJson = request.channelConfig ?: config.channelConfigJson,
                botProfileJson = request.botProfile ?: config.botProfileJson,
                isActive = request.isActive ?: config.isActive
            )
            store.update(updated)
            // The inlet is stopped whether or not it will restart. A deactivated inlet therefore
            // ends up stopped, and an active one restarts on the new settings.
            SoltemexRegistry.stopInlet(config.inletId)
            if (updated.isActive) SoltemexRegistry.startInlet(updated)
            // The stored row is read back so the response shows what the store saved. If the row
            // can no longer be found, the in-memory copy is returned instead.
            call.respond((store.findById(config.inletId) ?: updated).toResponse())
        }

        // DELETE /{inletId}
        delete("/{inletId}") {
            val (store, userId) = call.userInletStore() ?: return@delete
            val config = call.ownInlet(store, userId) ?: return@delete
            // The running inlet is stopped before its stored row is removed.
            SoltemexRegistry.stopInlet(config.inletId)
            store.delete(config.inletId)
            call.respond(InletActionResponse("deleted", false))
        }
    }
}

/** The inlet store and the signed-in caller's id; otherwise answers and returns null. */
private suspend fun ApplicationCall.userInletStore(): Pair<InletStore, Long>? {
    // A missing user id and a non-numeric one are both treated as not signed in.
    val userId = getUserIdOrNull()?.toLongOrNull()
    if (userId == null) {
        respond(HttpStatusCode.Unauthorized, ErrorResponse("UNAUTHORIZED", "Sign in to manage your inlets"))
        return null
    }
    val store = SoltemexRegistry.inletStore
    // platformStore is checked here as well because the POST handler needs it to find the default
    // project.
    if (store == null || SoltemexRegistry.platformStore == null) {
        respond(HttpStatusCode.ServiceUnavailable, ErrorResponse("UNAVAILABLE", "Inlet store not available"))
        return null
    }
    return store to userId
}

/** The caller's inlet {inletId}, or null after answering 404. */
private suspend fun ApplicationCall.ownInlet(store: InletStore, userId: Long): InletConfig? {
    // A non-numeric id, an unknown id and another user's inlet all produce null, so each gets the
    // same 404.
    val config = parameters["inletId"]?.toLongOrNull()?.let { store.findById(it) }?.takeIf { it.createdByUserId == userId }
    if (config == null) respond(HttpStatusCode.NotFound, ErrorResponse.notFound("Inlet", parameters["inletId"] ?: ""))
    return config
}
