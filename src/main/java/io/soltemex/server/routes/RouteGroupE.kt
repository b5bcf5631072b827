package io.soltemex.server.routes

import io.ktor.server.routing.Route

/**
 * Workflow group: the hlw workflow routes and the blueprint routes.
 */
object RouteGroupE {
    fun registerRoutes(route: Route) {
        route.hlwRoutes()
        route.blueprintRoutes()
    }
}
