/*
 * Registers the /knowledge HTTP routes on a Ktor Route, along with the helper extensions they
 * share. The batch, import, delete and clear handlers call requireKnowledgeAdmin and then
 * requireKnowledge. A non-admin therefore gets 403 before the pipeline is checked, and because
 * both helpers send their own response, the handler just returns. Documents go into the
 * KnowledgePipeline for chunking and vector storage and into the platform store as records, and
 * coroutines then ingest or index them in the background. All shared state comes from
 * SoltemexRegistry: its pipeline, platform store and index builder are each nullable and are read
 * on every request.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.knowledge.Document2
import io.soltemex.knowledge.KnowledgeDocument
import io.soltemex.knowledge.KnowledgeIndexBuilder
import io.soltemex.knowledge.KnowledgePipeline
import io.soltemex.knowledge.vector.SearchRequest
import io.soltemex.knowledge.vector.SearchResponse
import io.soltemex.knowledge.vector.SearchResult
import io.soltemex.platform.store.ContentHasher
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.knowledge.BatchIngestRequest
import io.soltemex.server.dto.knowledge.BatchIngestResponse
import io.soltemex.server.dto.knowledge.BulkImportRequest
import io.soltemex.server.dto.knowledge.BulkImportResponse
import io.soltemex.server.dto.knowledge.CategoryListResponse
import io.soltemex.server.dto.knowledge.CategoryResponse
import io.soltemex.server.dto.knowledge.ClearResponse
import io.soltemex.server.dto.knowledge.DeleteResponse
import io.soltemex.server.dto.knowledge.DocumentDetailResponse
import io.soltemex.server.dto.knowledge.IngestRequest
import io.soltemex.server.dto.knowledge.IngestResponse
import io.soltemex.server.dto.knowledge.SizeResponse
import io.soltemex.server.registry.SoltemexRegistry
import io.soltemex.server.service.DesktopAccounts
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Knowledge Routes: ingest (single, batch, bulk import), list, detail, delete, vector search,
 * size, clear and categories. Writes and deletes are for admins.
 */
fun Route.knowledgeRoutes() {
    route("/knowledge") {
        // This block applies no admin or availability check to these two routes; any such check
        // lies with the handler classes.
        post("/documents") { IngestDocumentHandler().create(this, Unit) }
        get("/documents") { DocumentListHandler().list(this, Unit) }

        post("/documents/batch") {
            if (!requireKnowledgeAdmin()) return@post
            val kp = requireKnowledge() ?: return@post
            val request = call.receive<BatchIngestRequest>()
            // Passes "global" through DesktopAccounts.knowledgeScope for the caller and falls back
            // to "global" when that returns null.
            val scope = callerScope("global")
            // Ingests documents one by one in request order, and a failed ingest stays in the
            // results. The counts come from each response's indexed flag, so three documents with
            // two indexed give successCount 2 and failureCount 1.
            val results = request.documents.map { saveAndIndex(kp, it, scope) }
            call.respond(HttpStatusCode.Created, ApiResponse.success(BatchIngestResponse(
                totalDocuments = results.size,
                successCount = results.count { it.indexed },
                failureCount = results.count { !it.indexed },
                results = results
            )))
        }

        // Saves the documents first and indexes them in the background.
        post("/import") {
            if (!requireKnowledgeAdmin()) return@post
            val kp = requireKnowledge() ?: return@post
            // Unlike the batch route, import needs the platform store, because records are saved
            // before any indexing.
            val ps = SoltemexRegistry.platformStore ?: return@post respondPlatformUnavailable()
            val request = call.receive<BulkImportRequest>()
            // A document is kept only when saveKnowledgeDocument returns true, and a thrown
            // exception counts as false. For example, 5 received with one failed save gives saved
            // 4 and failedCount 1, and the dropped document is never ingested.
            val saved = request.documents.mapNotNull { d ->
                val doc = KnowledgeDocument(
                    documentId = d.documentId ?: UUID.randomUUID().toString(),
                    scope = d.scope, title = d.title, note = d.note, content = d.content,
                    contentHash = ContentHasher.hash(d.content), categoryId = d.categoryId,
                    contentSize = d.content.length, tags = d.tags, publishedAt = d.publishedAt
                )
                doc.takeIf { runCatching { ps.saveKnowledgeDocument(doc) }.getOrDefault(false) }
            }
            // The coroutine runs in GlobalScope, outside the request, so the response below is
            // sent without waiting for any ingest.
            GlobalScope.launch {
                for (doc in saved) {
                    // Removes chunks already stored under this id, so re-importing an id replaces
                    // its chunks instead of adding a second set.
                    kp.deleteDocument(doc.documentId)
                    // Null content is ingested as an empty string, and the chunk metadata carries
                    // scope, documentId and contentHash.
                    val result = kp.ingest(Document2(doc.documentId, doc.content ?: "", doc.title,
                        mapOf("scope" to doc.scope, "documentId" to doc.documentId, "contentHash" to doc.contentHash)))
                    // Saves the record a second time so that its chunkCount matches what the
                    // ingest produced.
                    ps.saveKnowledgeDocument(doc.copy(chunkCount = result.chunkCount))
                    SoltemexRegistry.knowledgeIndexBuilder?.indexDocument(doc.documentId)
                }
            }
            // indexingStarted only says that at least one document was saved; the outcome of the
            // background work is not reported.
            call.respond(ApiResponse.success(BulkImportResponse(
                totalReceived = request.documents.size,
                savedCount = saved.size,
                failedCount = request.documents.size - saved.size,
                indexingStarted = saved.isNotEmpty(),
                message = "${saved.size} document(s) saved; indexing runs in the background"
            )))
        }

        get("/documents/{id}") {
            val ps = SoltemexRegistry.platformStore ?: return@get respondPlatformUnavailable()
            // The route template supplies the {id} segment, so the parameter is present whenever
            // this handler runs.
            val id = call.parameters["id"]!!
            // A document the caller may not see gets the same 404 as a missing one, so the
            // response does not tell the two apart.
            val doc = ps.getKnowledgeDocument(id)
                ?.takeIf { DesktopAccounts.canSeeKnowledge(it.scope, call.principal<UserPrincipal>()?.userId) }
                ?: return@get call.respond(HttpStatusCode.NotFound,
                    ApiResponse.failure<DocumentDetailResponse>(ApiError("NOT_FOUND", "Document not found: $id")))
            call.respond(ApiResponse.success(DocumentDetailResponse(
                documentId = doc.documentId, title = doc.title, note = doc.note, content = doc.content,
                chunkCount = doc.chunkCount, categoryId = doc.categoryId, summary = doc.summary,
                contentSize = doc.contentSize, tags = doc.tags, publishedAt = doc.publishedAt,
                createdAt = doc.createdAt, updatedAt = doc.updatedAt
            )))
        }

        delete("/documents/{id}") {
            if (!requireKnowledgeAdmin()) return@delete
            val kp = requireKnowledge() ?: return@delete
            val id = call.parameters["id"]!!
            // The vector store is cleared first and the record second. The result is true when
            // either removed something: no record but 7 chunks gives true, and neither gives
            // false. Without a platform store the record side counts as false.
            val deletedChunks = kp.deleteDocument(id)
            val removed = SoltemexRegistry.platformStore?.deleteKnowledgeDocument(id) ?: false
            call.respond(ApiResponse.success(DeleteResponse(id, deletedChunks, removed || deletedChunks > 0)))
        }

        post("/search") {
            val kp = requireKnowledge() ?: return@post
            val request = call.receive<SearchRequest>()
            val principal = call.principal<UserPrincipal>()
            // With a filter, the unscoped filter search runs and memory hits are pruned; without a
            // filter, the pipeline scopes by project and user itself.
            val result = if (request.filter != null) {
                // As in the scoped search, a user's memories come only to that user.
                kp.searchByQuery(request.query, request.topK, request.minScore, request.filter).let { r ->
                    r.copy(hits = r.hits.filter { "memoryId" !in it.metadata || it.metadata["scope"] == "user:${principal?.userId}" })
                }
            } else {
                // A user id that is not numeric is passed as null.
                kp.searchScoped(request.query, principal?.projectId, principal?.userId?.toLongOrNull(),
                    request.topK, request.minScore)
            }
            // A failed search answers 502 with the pipeline's error text, or "search failed" when
            // it has none.
            if (result.isFailure) {
                return@post call.respond(HttpStatusCode.BadGateway,
                    ApiResponse.failure<SearchResponse>(ApiError("SEARCH_FAILED", result.error ?: "search failed")))
            }
            // The hit count in the response is taken after the memory filtering above.
            val hits = result.hits.map { SearchResult(it.id, it.content, it.score, it.sourceId, it.chunkIndex, it.metadata) }
            call.respond(ApiResponse.success(SearchResponse(request.query, hits, hits.size)))
        }

        get("/size") {
            val kp = requireKnowledge() ?: return@get
            // The "in progress" flag is derived only from whether reindexProgress is non-null.
            val progress = SoltemexRegistry.reindexProgress
            call.respond(ApiResponse.success(SizeResponse(kp.size(), kp.vectorStore.getName(), progress != null, progress)))
        }

        // A DELETE on /knowledge itself empties the whole vector store and then every document
        // record. The reported count is 0 when there is no platform store.
        delete {
            if (!requireKnowledgeAdmin()) return@delete
            val kp = requireKnowledge() ?: return@delete
            kp.clearAll()
            val removed = SoltemexRegistry.platformStore?.clearAllKnowledgeDocuments() ?: 0
            call.respond(ApiResponse.success(ClearResponse(true, "Cleared the vector store and $removed document(s)")))
        }

        get("/categories") {
            val ps = SoltemexRegistry.platformStore ?: return@get respondPlatformUnavailable()
            // The scope query parameter, which may be absent, is resolved against the caller's
            // user id before categories are listed.
            val scope = DesktopAccounts.knowledgeScope(call.request.queryParameters["scope"],
                call.principal<UserPrincipal>()?.userId)
            val categories = ps.listKnowledgeCategories(scope).map {
                // A category with a null scope is reported as "global".
                CategoryResponse(it.categoryId, it.scope ?: "global", it.name, it.summary, it.docCount, it.totalSize,
                    it.createdAt, it.updatedAt)
            }
            call.respond(ApiResponse.success(CategoryListResponse(categories, categories.size)))
        }
    }
}

/** The caller's document scope: [requested] as [DesktopAccounts.knowledgeScope] allows it. */
internal fun PipelineContext<Unit, ApplicationCall>.callerScope(requested: String): String =
    DesktopAccounts.knowledgeScope(requested, call.principal<UserPrincipal>()?.userId) ?: requested

/**
 * Chunks, embeds and stores one document, saves it to the platform store and starts its
 * background indexing. Without a platform store the document is only embedded.
 */
internal suspend fun PipelineContext<Unit, ApplicationCall>.saveAndIndex(
    kp: KnowledgePipeline, request: IngestRequest, scope: String
): IngestResponse {
    // With no documentId in the request, a random UUID is used, and the same id is shared by the
    // chunks and the record.
    val docId = request.documentId ?: UUID.randomUUID().toString()
    // Because map plus keeps right-hand keys, the resolved scope overrides any "scope" key in the
    // request's metadata.
    val result = kp.ingest(Document2(docId, request.content, request.title, request.metadata + mapOf("scope" to scope)))
    // With no platform store, no record is saved and no indexing is triggered.
    SoltemexRegistry.platformStore?.let { ps ->
        ps.saveKnowledgeDocument(KnowledgeDocument(
            documentId = docId, scope = scope, title = request.title ?: docId, content = request.content,
            contentHash = ContentHasher.hash(request.content), chunkCount = result.chunkCount,
            contentSize = request.content.length
        ))
        // Indexing is triggered only after the record with its chunkCount has been saved.
        triggerIndexing(docId)
    }
    // The returned title may be null, while the stored record falls back to the document id as its
    // title.
    return IngestResponse(docId, request.title, result.chunkCount, result.success)
}

/**
 * Callers write return@get or return@post in front of this call so that the handler stops after
 * the 503.
 */
private suspend fun PipelineContext<Unit, ApplicationCall>.respondPlatformUnavailable() =
    call.respond(HttpStatusCode.ServiceUnavailable,
        ApiResponse.failure<Unit>(ApiError("PLATFORM_UNAVAILABLE", "Platform store not configured")))

// Starts background indexing of the document when an index builder is registered.
internal fun PipelineContext<Unit, ApplicationCall>.triggerIndexing(documentId: String) {
    val builder = SoltemexRegistry.knowledgeIndexBuilder ?: return
    // The launch returns at once, so the caller continues before indexing starts or finishes.
    GlobalScope.launch { builder.indexDocument(documentId) }
}

// Responds with 503 and returns null when no knowledge pipeline is configured.
internal suspend fun PipelineContext<Unit, ApplicationCall>.requireKnowledge(): KnowledgePipeline? {
    val kp = SoltemexRegistry.knowledgePipeline
    if (kp == null) {
        call.respond(HttpStatusCode.ServiceUnavailable,
            ApiResponse.error<Unit>(ApiError("KNOWLEDGE_UNAVAILABLE", "Knowledge pipeline is not configured")))
    }
    // The pipeline is returned even after the 503 has been sent when it is null, so callers must
    // stop on a null result.
    return kp
}

// Responds with 403 and returns false unless the caller has the "admin" role.
internal suspend fun PipelineContext<Unit, ApplicationCall>.requireKnowledgeAdmin(): Boolean {
    val principal = call.principal<UserPrincipal>()
    // A missing principal is treated as a non-admin, and the role must equal "admin" exactly.
    if (principal == null || "admin" !in principal.roles) {
        call.respond(HttpStatusCode.Forbidden,
            ApiResponse.error<Unit>(ApiError("FORBIDDEN", "Admin only")))
        return false
    }
    return true
}
