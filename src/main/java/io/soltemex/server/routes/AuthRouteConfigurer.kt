package io.soltemex.server.routes

import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.routing.Route

/**
 * Installs the MCP bundle upload route inside the `auth-jwt` authentication scope.
 */
object AuthRouteConfigurer {
    fun installAuthRoutes(route: Route) {
        // Only calls that pass `auth-jwt` reach the route; FirstSuccessful accepts the first
        // provider that authenticates.
        route.authenticate("auth-jwt", strategy = AuthenticationStrategy.FirstSuccessful) {
            with(PostRouteConfigurer) { configureRoute() }
        }
    }
}
