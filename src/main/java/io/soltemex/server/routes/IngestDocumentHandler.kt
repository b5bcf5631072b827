/*
 * Accepts a knowledge document over HTTP, indexes it when a knowledge indexer is registered, and
 * records it in the platform store. After an access check, the request body supplies the content
 * and an optional id, title and metadata. The caller's scope is resolved once and used in both the
 * indexed metadata and the stored record. The chunk count from indexing feeds both the stored
 * record and the response, and a follow-up hook runs once the record is saved.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.knowledge.Document2
import io.soltemex.knowledge.KnowledgeDocument
import io.soltemex.platform.store.ContentHasher
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.knowledge.IngestRequest
import io.soltemex.server.dto.knowledge.IngestResponse
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.service.DesktopAccounts
import java.util.UUID

class IngestDocumentHandler {

    suspend fun create(ctx: PipelineContext<Unit, ApplicationCall>, next: Unit) {
        // The access check runs before the body is read, and when it fails this handler returns
        // without sending a response of its own.
        if (!RouteGroupJ.requireAccess(ctx)) return

        val request = ctx.call.receive<IngestRequest>()
        // A client-supplied documentId is used as is; only when it is absent is a random UUID
        // string generated.
        val docId = request.documentId ?: UUID.randomUUID().toString()

        val principal = ctx.call.principal<UserPrincipal>()
        // Scope resolution starts from global and falls back to global on null, so scope is never
        // null below.
        val scope = DesktopAccounts.knowledgeScope("global", principal?.userId) ?: "global"

        val indexer = ServiceRegistry.instance.knowledgeIndexer()
        val chunkCount = if (indexer != null) {
            val document = Document2(
                id = docId,
                content = request.content,
                title = request.title,
                metadata = request.metadata + mapOf("scope" to scope)
            )
            val result = indexer.ingest(document)
            result.chunkCount
        } else {
            // With no indexer registered, the document is still stored, with a chunk count of
            // zero.
            0
        }

        // Persist to platform store if available
        val ps = ServiceRegistry.instance.platformStore()
        if (ps != null) {
            // The stored title falls back to the document id when none was sent. contentSize
            // counts the UTF-16 characters of content, not bytes.
            ps.saveKnowledgeDocument(
                KnowledgeDocument(
                    documentId = docId,
                    scope = scope,
                    title = request.title ?: docId,
                    content = request.content,
                    contentHash = ContentHasher.hash(request.content),
                    chunkCount = chunkCount,
                    contentSize = request.content.length
                )
            )

            // Post-save processing for the stored document
            RouteGroupJ.afterDocumentSaved(ctx, docId)
        } else {
            ctx.call.respond(HttpStatusCode.ServiceUnavailable,
                ApiResponse.failure<IngestResponse>(ApiError("PLATFORM_UNAVAILABLE", "Platform store not configured")))
            return
        }

        // Success returns 201, and the response title is the one sent, which may be null, unlike
        // the stored title.
        ctx.call.respond(
            HttpStatusCode.Created,
            ApiResponse.success(
                IngestResponse(
                    documentId = docId,
                    title = request.title,
                    chunkCount = chunkCount,
                    indexed = true
                )
            )
        )
    }
}
