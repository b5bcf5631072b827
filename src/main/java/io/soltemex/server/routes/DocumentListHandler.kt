/*
 * Serves a filtered listing of knowledge documents from the platform store. The handler reads
 * optional filters from the query string and resolves the caller's search scope from the requested
 * scope and the authenticated user. It then runs one store search and turns each stored record
 * into a DocumentSummary for the response.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.knowledge.DocumentListResponse
import io.soltemex.server.dto.knowledge.DocumentSummary
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.service.DesktopAccounts

class DocumentListHandler {

    suspend fun list(ctx: PipelineContext<Unit, ApplicationCall>, next: Unit) {
        val ps = ServiceRegistry.instance.platformStore()
        // Without a platform store there is nothing to search, so the request ends with 503 and
        // code PLATFORM_UNAVAILABLE before any query parameter is read.
        if (ps == null) {
            ctx.call.respond(HttpStatusCode.ServiceUnavailable,
                ApiResponse.failure<Unit>(ApiError("PLATFORM_UNAVAILABLE", "Platform store not configured")))
            return
        }
        val keyword = ctx.call.request.queryParameters["keyword"]
        val categoryId = ctx.call.request.queryParameters["category_id"]
        val dateFrom = ctx.call.request.queryParameters["date_from"]
        val dateTo = ctx.call.request.queryParameters["date_to"]
        val scope = ctx.call.request.queryParameters["scope"]
        // A missing or non-numeric limit, such as limit=abc, falls back to 50, while any integer
        // text, including 0 or -5, is passed to the search unchanged.
        val limit = ctx.call.request.queryParameters["limit"]?.toIntOrNull() ?: 50
        // The principal is null when no UserPrincipal is attached to the call, and its userId then
        // reaches the scope resolution as null.
        val principal = ctx.call.principal<UserPrincipal>()
        val list = ps.searchKnowledgeDocuments(
            keyword = keyword,
            categoryId = categoryId,
            dateFrom = dateFrom,
            dateTo = dateTo,
            scope = DesktopAccounts.knowledgeScope(scope, principal?.userId),
            limit = limit
        )
        // Each search result becomes one summary with the same fields copied across, so the
        // response keeps the order the search returned.
        val documents = list.map { doc ->
            DocumentSummary(
                documentId = doc.documentId,
                title = doc.title,
                note = doc.note,
                chunkCount = doc.chunkCount,
                categoryId = doc.categoryId,
                summary = doc.summary,
                contentSize = doc.contentSize,
                tags = doc.tags,
                publishedAt = doc.publishedAt
            )
        }
        // total is the size of the returned list, so it is bounded by whatever the search
        // returned for this limit.
        ctx.call.respond(ApiResponse.success(DocumentListResponse(documents = documents, total = list.size)))
    }
}
