package io.soltemex.server.routes

import io.ktor.server.routing.Route

/**
 * Catalog group: the probe routes (API catalog built from RAG, /probe/execute, /probe/sync-rag).
 */
object RouteGroupR2 {
    fun registerRoutes(route: Route) {

    }
}
