/*
 * Credentials and OAuth routes are mounted directly. Memory routes sit behind JWT or API key with
 * FirstSuccessful, so a memory call needs a credential one provider accepts before its handler
 * runs.
 */
package io.soltemex.server.routes

import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.routing.Route
import io.soltemex.server.config.AUTH_APIKEY
import io.soltemex.server.config.AUTH_JWT

/**
 * Access group: credentials, OAuth connections (Google, Microsoft, Kakao) and project memories.
 */
object RouteGroupAt {
    fun registerRoutes(route: Route) {
        route.credentialRoutes()
        route.authenticate(AUTH_JWT, AUTH_APIKEY, strategy = AuthenticationStrategy.FirstSuccessful) { memoryRoutes() }
        OAuthRoutes.registerRoutes(route)
    }
}
