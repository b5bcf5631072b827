/*
 * Mounts a single POST route behind JWT or API key with FirstSuccessful, so a call needs a
 * credential one provider accepts. ExecCommandRoute.runWith then gets the call context and Unit as
 * its input.
 */
package io.soltemex.server.routes

import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.soltemex.server.config.AUTH_APIKEY
import io.soltemex.server.config.AUTH_JWT

/**
 * Sandbox execution group: command execution in a session's sandbox.
 */
object RouteGroupP2 {
    fun registerRoutes(route: Route) {
        route.authenticate(AUTH_JWT, AUTH_APIKEY, strategy = AuthenticationStrategy.FirstSuccessful) {
            // POST /sessions/{id}/exec — a shell command in the session owner's sandbox.
            post("/sessions/{id}/exec") { ExecCommandRoute.runWith(this, Unit) }
        }
    }
}
