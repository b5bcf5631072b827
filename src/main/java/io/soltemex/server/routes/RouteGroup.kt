/*
 * Holds two route helpers: a suspend function that runs a label through a KnowledgeIndexer and
 * prints the outcome, and a function value that mounts AuthenticatedRoutes behind authentication.
 */
package io.soltemex.server.routes

import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.routing.Route
import io.soltemex.knowledge.KnowledgeIndexer

object RouteGroup {

    /** Indexes the label and logs the outcome; errors are logged, not rethrown. */
    suspend fun indexAndLog(indexer: KnowledgeIndexer, label: String) {
        try {
            val result = indexer.index(label)
            // A failed result is only printed, so the caller gets the same return for success and
            // failure.
            if (result.isSuccess()) {
                println("[KNOWLEDGE-INDEX] Indexed: $label → category=${result.category()}, tags=${result.tags()}")
            } else {
                println("[KNOWLEDGE-INDEX] Failed: $label — ${result.errorMessage()}")
            }
        } catch (e: Exception) {
            println("[KNOWLEDGE-INDEX] Error indexing $label: ${e.message}")
        }
    }

    /**
     * With FirstSuccessful, a request reaches AuthenticatedRoutes once either the "auth-jwt" or
     * the "auth-apikey" provider accepts it.
     */
    val AuthenticationSetup: (Route) -> Unit = { route ->
        route.authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {
            AuthenticatedRoutes(this)
        }
    }
}
