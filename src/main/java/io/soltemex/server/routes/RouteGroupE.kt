/*
 * The hlw routes sit in an optional JWT-or-API-key block, so a principal exists only when a valid
 * credential was sent. Blueprint routes are mounted with no authentication wrapper.
 */
package io.soltemex.server.routes

import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.routing.Route
import io.soltemex.server.config.AUTH_APIKEY
import io.soltemex.server.config.AUTH_JWT

/**
 * Workflow group: the hlw workflow routes and the blueprint routes.
 */
object RouteGroupE {
    fun registerRoutes(route: Route) {
        // Workflows belong to the signed-in caller (anonymous calls stay allowed).
        route.authenticate(AUTH_JWT, AUTH_APIKEY, strategy = AuthenticationStrategy.Optional) { hlwRoutes() }
        route.blueprintRoutes()
    }
}
