/*
 * Mounts the knowledge routes behind JWT or API key with FirstSuccessful, so one provider must
 * accept the caller. It also exposes two hooks that delegate to extension functions on the
 * pipeline context: an admin check before writes and an indexing trigger after a save.
 */
package io.soltemex.server.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.routing.Route
import io.soltemex.server.config.AUTH_APIKEY
import io.soltemex.server.config.AUTH_JWT
import io.ktor.util.pipeline.PipelineContext

/**
 * Knowledge group: document ingest, listing and search (the knowledge routes).
 */
object RouteGroupJ {
    fun registerRoutes(route: Route) {
        route.authenticate(AUTH_JWT, AUTH_APIKEY, strategy = AuthenticationStrategy.FirstSuccessful) { knowledgeRoutes() }
    }

    /** Writes to the knowledge base are for admins; otherwise a 403 has been sent. */
    suspend fun requireAccess(ctx: PipelineContext<Unit, ApplicationCall>): Boolean = ctx.requireKnowledgeAdmin()

    /** Starts the background indexing (summary, category, tags) of a saved document. */
    fun afterDocumentSaved(ctx: PipelineContext<Unit, ApplicationCall>, documentId: String) = ctx.triggerIndexing(documentId)
}
