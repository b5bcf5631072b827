package io.soltemex.server.routes

import io.ktor.server.routing.Route

/**
 * Sandbox execution group: command execution in a session's sandbox.
 */
object RouteGroupP2 {
    fun registerRoutes(route: Route) {

    }
}
