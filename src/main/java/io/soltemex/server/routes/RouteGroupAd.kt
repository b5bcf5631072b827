/*
 * Mounts four delivery route sets on one parent route. Only the inlet and user-inlet routes sit
 * inside the optional JWT-or-API-key block, so webhooks and inlet webhooks are reached without any
 * principal lookup.
 */
package io.soltemex.server.routes

import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.routing.Route
import io.soltemex.server.config.AUTH_APIKEY
import io.soltemex.server.config.AUTH_JWT

/**
 * Delivery group: project inlets, the caller's own inlets, webhooks and inlet webhooks.
 */
object RouteGroupAd {
    fun registerRoutes(route: Route) {
        route.webhookRoutes()
        // Project inlets answer signed-in members (an anonymous call when no user is signed in).
        route.authenticate(AUTH_JWT, AUTH_APIKEY, strategy = AuthenticationStrategy.Optional) {
            inletRoutes()
            userInletRoutes()
        }
        route.inletWebhookRoutes()
    }
}
