package io.soltemex.server.routes

import io.ktor.server.routing.Route

/**
 * Audit and decision group, and the host-access guard (desktop or admin) of the host tools.
 */
object AccessGate {
    fun registerRoutes(route: Route) {

    }
}
