/*
 * Mounts every admin route behind JWT or API key with FirstSuccessful. Any role check beyond
 * holding an accepted credential is not made in this group.
 */
package io.soltemex.server.routes

import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.routing.Route
import io.soltemex.server.config.AUTH_APIKEY
import io.soltemex.server.config.AUTH_JWT

/**
 * Admin group: /admin routes and the admin dev LLM call.
 */
object RouteGroupQ {
    fun registerRoutes(route: Route) {
        route.authenticate(AUTH_JWT, AUTH_APIKEY, strategy = AuthenticationStrategy.FirstSuccessful) {
            adminRoutes()
        }
    }
}
