package io.soltemex.server.routes

import io.ktor.server.routing.Route

/**
 * Access group: credentials, OAuth connections (Google, Microsoft, Kakao) and project memories.
 */
object RouteGroupAt {
    fun registerRoutes(route: Route) {
        route.credentialRoutes()
        OAuthRoutes.registerRoutes(route)
    }
}
