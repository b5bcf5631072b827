package io.soltemex.server.routes

import io.ktor.server.routing.Route

/**
 * Delivery group: project inlets, the caller's own inlets, webhooks and inlet webhooks.
 */
object RouteGroupAd {
    fun registerRoutes(route: Route) {
        route.userInletRoutes()
        route.webhookRoutes()
    }
}
