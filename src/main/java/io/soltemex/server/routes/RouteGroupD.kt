/*
 * The listings are mounted with no authentication at all. The system and API routes sit inside an
 * optional JWT-or-API-key block, so they run with or without a principal, and any access decision
 * is made below this level.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.soltemex.server.config.AUTH_APIKEY
import io.soltemex.server.config.AUTH_JWT

/**
 * Core engine group: system routes (register, credentials, LLM decide/generate, plug-in action), executor/gate/persona/capability listings, host tools and the local-tool callbacks under /system.
 */
object RouteGroupD {
    fun registerRoutes(route: Route) {
        route.get("/executors") { runExecutorsListHandler() }
        // Each of these listings hands the call to its handler's pipeline with Unit as the input.
        route.get("/gates") { GatesHandler.runPipeline(this, Unit) }
        route.get("/gates/logs") { GateLogsHandler.runPipeline(this, Unit) }
        route.get("/personas") { PersonasHandler.runPipeline(this, Unit) }
        route.route("/capabilities") { capabilitiesApi() }
        // A principal is optional here: the desktop app and the loopback tool scripts call without
        // one, and AccessGate decides for the host tools.
        route.authenticate(AUTH_JWT, AUTH_APIKEY, strategy = AuthenticationStrategy.Optional) {
            systemRoutes()
            with(ApiRoutes) { registerRoutes() }
        }
    }
}
