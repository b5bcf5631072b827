/*
 * Registers only the template routes, with no authentication wrapper here.
 */
package io.soltemex.server.routes

import io.ktor.server.routing.Route

/**
 * Generation group: document templates and the AIA preview routes.
 */
object RouteGroupM2 {
    fun registerRoutes(route: Route) {
        route.templateRoutes()
    }
}
