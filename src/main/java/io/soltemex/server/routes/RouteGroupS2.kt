/*
 * EULA routes are mounted openly. The six settings route sets share one optional JWT-or-API-key
 * block whose interceptor passes every call through AccessGate.
 */
package io.soltemex.server.routes

import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.routing.Route
import io.soltemex.server.config.AUTH_APIKEY
import io.soltemex.server.config.AUTH_JWT

/**
 * Settings group: bridge, codex, db, frontend-base-url, oauth-app, system settings and EULA configuration routes.
 */
object RouteGroupS2 {
    fun registerRoutes(route: Route) {
        route.eulaRoutes()
        // The install's system settings: the desktop app, or an administrator (AccessGate's host guard).
        route.authenticate(AUTH_JWT, AUTH_APIKEY, strategy = AuthenticationStrategy.Optional) {
            // The interceptor runs in the Call phase for every route nested in this block. On
            // refusal it answers the call and then calls finish(), so no settings handler runs
            // afterwards.
            intercept(ApplicationCallPipeline.Call) {
                if (!AccessGate.isAuthorized(call)) {
                    AccessGate.denyAccess(call)
                    finish()
                }
            }
            bridgeConfigRoutes()
            codexConfigRoutes()
            dbConfigRoutes()
            frontendBaseUrlRoutes()
            oauthAppConfigRoutes()
            systemSettingsRoutes()
        }
    }
}
