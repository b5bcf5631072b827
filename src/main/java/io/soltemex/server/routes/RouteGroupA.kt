/*
 * Registers the auth routes with no authentication wrapper added here.
 */
package io.soltemex.server.routes

import io.ktor.server.routing.Route

/**
 * Account group (outside desktop mode): /auth login and registration.
 */
object RouteGroupA {
    fun registerRoutes(route: Route) {
        route.authRoutes()
    }
}
