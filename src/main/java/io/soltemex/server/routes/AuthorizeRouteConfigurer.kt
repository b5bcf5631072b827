/*
 * Registers three routes on the given route: GET /authorize through AuthorizeHandler, the routes
 * OwnRouteConfigurer adds under the auth-jwt authentication, and GET /callback, which hands off to
 * the Google callback handler.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.server.auth.authenticate
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

class AuthorizeRouteConfigurer : (Route) -> Unit {
    override fun invoke(route: Route) = configure(route)

    fun configure(route: Route) {
        route.get("/authorize") { AuthorizeHandler().create(this, it) }
        route.authenticate("auth-jwt") { OwnRouteConfigurer.configureRoutes(this) }
        route.get("/callback") { call.handleOAuthGoogleCallback() }
    }

    companion object {
        val instance: AuthorizeRouteConfigurer = AuthorizeRouteConfigurer()
    }

}
