/*
 * Registers the platform routes; this group adds no authentication wrapper of its own.
 */
package io.soltemex.server.routes

import io.ktor.server.routing.Route

/**
 * Platform group (outside desktop mode): users, projects, members, policies and API keys.
 */
object RouteGroupC {
    fun registerRoutes(route: Route) {
        route.platformRoutes()
    }
}
