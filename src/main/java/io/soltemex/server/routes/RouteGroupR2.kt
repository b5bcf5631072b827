/*
 * Mounts the probe routes behind JWT or API key with FirstSuccessful, so executing a probe or
 * rebuilding the catalog needs a credential one provider accepts.
 */
package io.soltemex.server.routes

import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.routing.Route
import io.soltemex.server.config.AUTH_APIKEY
import io.soltemex.server.config.AUTH_JWT

/**
 * Catalog group: the probe routes (API catalog built from RAG, /probe/execute, /probe/sync-rag).
 */
object RouteGroupR2 {
    fun registerRoutes(route: Route) {
        route.authenticate(AUTH_JWT, AUTH_APIKEY, strategy = AuthenticationStrategy.FirstSuccessful) {
            probeRoutes()
        }
    }
}
