package io.soltemex.server.routes

import io.ktor.server.routing.Route

/**
 * DB explorer group: /dbexplorer connect, query and catalog browsing.
 */
object RouteGroupP {
    fun registerRoutes(route: Route) {

    }
}
