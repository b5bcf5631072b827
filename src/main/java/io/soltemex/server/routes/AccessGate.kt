package io.soltemex.server.routes

import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.routing.Route
import io.soltemex.server.config.AUTH_APIKEY
import io.soltemex.server.config.AUTH_JWT

/**
 * Audit and decision group, and the host-access guard (desktop or admin) of the host tools.
 */
object AccessGate {
    fun registerRoutes(route: Route) {
        route.authenticate(AUTH_JWT, AUTH_APIKEY, strategy = AuthenticationStrategy.FirstSuccessful) {
            auditRoutes()
            decisionRoutes()
        }
    }
}
