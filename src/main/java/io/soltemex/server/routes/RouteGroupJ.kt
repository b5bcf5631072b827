package io.soltemex.server.routes

import io.ktor.server.routing.Route

/**
 * Knowledge group: document ingest, listing and search (the knowledge routes).
 */
object RouteGroupJ {
    fun registerRoutes(route: Route) {

    }
}
