package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.knowledge.KnowledgeIndexBuilder
import io.soltemex.knowledge.KnowledgePipeline
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.SoltemexRegistry
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Knowledge Routes
 */
fun Route.knowledgeRoutes() {
    route("/knowledge") {
    }
}

// Starts background indexing of the document when an index builder is registered.
private fun PipelineContext<Unit, ApplicationCall>.triggerIndexing(documentId: String) {
    // Without a registered builder the document stays unindexed, and the caller gets no error.
    val builder = SoltemexRegistry.knowledgeIndexBuilder ?: return
    // Indexing runs detached from the request, so the response is sent without waiting for it to
    // finish.
    GlobalScope.launch { builder.indexDocument(documentId) }
}

// Responds with 503 and returns null when no knowledge pipeline is configured.
private suspend fun PipelineContext<Unit, ApplicationCall>.requireKnowledge(): KnowledgePipeline? {
    val kp = SoltemexRegistry.knowledgePipeline
    if (kp == null) {
        call.respond(HttpStatusCode.ServiceUnavailable,
            ApiResponse.error(ApiError("KNOWLEDGE_UNAVAILABLE", "Knowledge pipeline is not configured")))
    }
    // A null result means the 503 has already been sent, so callers must return without responding
    // again.
    return kp
}

// Responds with 403 and returns false unless the caller has the "admin" role.
private suspend fun PipelineContext<Unit, ApplicationCall>.requireKnowledgeAdmin(): Boolean {
    val principal = call.principal<UserPrincipal>()
    // A request with no principal is refused the same way as a user without the role.
    if (principal == null || "admin" !in principal.roles) {
        call.respond(HttpStatusCode.Forbidden,
            ApiResponse.error(ApiError("FORBIDDEN", "Admin only")))
        return false
    }
    return true
}
