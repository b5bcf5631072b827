package io.soltemex.server.routes

import io.ktor.server.routing.Route

/**
 * Settings group: bridge, codex, db, frontend-base-url, oauth-app and EULA configuration routes.
 */
object RouteGroupS2 {
    fun registerRoutes(route: Route) {
        route.codexConfigRoutes()
        route.eulaRoutes()
    }
}
