package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.soltemex.server.registry.ServiceRegistry

/**
 * This extension function on Route mounts under whatever parent route calls it, so "/eula" is
 * relative to that parent.
 */
fun Route.eulaRoutes() {
    route("/eula") {
        // GET /eula?version=1.0 — whether this install accepted that EULA version.
        get {
            val version = call.request.queryParameters["version"]?.takeIf { it.isNotBlank() } ?: "1.0"
            call.respond(EulaStatusResponse(ServiceRegistry.metaStore.isEulaAccepted(version), version))
        }

        // POST /eula/accept — records the acceptance (the first one stays).
        post("/accept") {
            val req = call.receive<EulaAcceptRequest>()
            ServiceRegistry.metaStore.acceptEula(req.version)
            call.respond(EulaStatusResponse(ServiceRegistry.metaStore.isEulaAccepted(req.version), req.version))
        }
    }
}
