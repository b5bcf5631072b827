package io.soltemex.server.routes

import io.ktor.server.routing.Route

/**
 * Admin group: /admin routes and the admin dev LLM call.
 */
object RouteGroupQ {
    fun registerRoutes(route: Route) {

    }
}
