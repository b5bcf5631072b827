/*
 * Indexes documents for vector search by splitting them into chunks, embedding the chunk text in
 * batches and storing one vector entry per chunk. It also reads files and directories into
 * documents and searches the same store. The file, directory, text and batch ingest methods all
 * build documents and pass them to ingest, which turns failures into results instead of throwing.
 * The searches go through a retriever that shares this class's embedding provider and vector
 * store, so they see what ingest has written. Scoped searches run global, project and user filters
 * in parallel and then merge the hits by id.
 */
package io.soltemex.knowledge

import io.soltemex.knowledge.chunk.Chunker
import io.soltemex.knowledge.chunk.TextChunker
import io.soltemex.knowledge.embedding.EmbeddingProvider
import io.soltemex.knowledge.retrieval.RetrievalHit
import io.soltemex.knowledge.retrieval.RetrievalResult
import io.soltemex.knowledge.retrieval.Retriever
import io.soltemex.knowledge.retrieval.VectorRetriever
import io.soltemex.knowledge.vector.InMemoryVectorStore
import io.soltemex.knowledge.vector.VectorEntry
import io.soltemex.knowledge.vector.VectorStore
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import io.soltemex.util.FileTextExtractor
import java.io.File
import kotlin.coroutines.cancellation.CancellationException

/**
 * batchSize is passed to chunked, which throws for values of zero or less; ingest catches that and
 * reports the document as failed.
 */
class KnowledgeIndexer(
    val embeddingProvider: EmbeddingProvider,
    val vectorStore: VectorStore = InMemoryVectorStore(),
    val chunker: Chunker = TextChunker(),
    private val batchSize: Int = 100
) {
    private val retriever: Retriever = VectorRetriever(embeddingProvider, vectorStore)

    suspend fun ingest(document: Document): IngestionResult {
        return try {
            val chunks = chunker.chunk(document.content, document.id)
            if (chunks.isEmpty()) return IngestionResult(document.id, document.title, 0, true)

            // Chunk texts go to the provider in groups, so 250 chunks with batchSize 100 make
            // three calls of 100, 100 and 50. flatMap keeps their order, so embeddings[i] belongs
            // to chunks[i]. A provider that returns fewer vectors than it was given causes an
            // index error, which is reported as a failure.
            val embeddings = chunks.map { it.content }
                .chunked(batchSize)
                .flatMap { embeddingProvider.embedBatch(it).embeddings }

            // Later maps win in plus, so document metadata overrides chunk metadata, and title and
            // documentId override both.
            vectorStore.addAll(
                chunks.mapIndexed { i, chunk ->
                    VectorEntry(
                        id = chunk.id,
                        vector = embeddings[i].vector,
                        content = chunk.content,
                        sourceId = document.id,
                        chunkIndex = chunk.index,
                        metadata = chunk.metadata + document.metadata + mapOf(
                            "title" to (document.title ?: ""),
                            "documentId" to document.id
                        )
                    )
                }
            )
            IngestionResult(document.id, document.title, chunks.size, true)
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Exception) {
            // Any other error gives a failed result with zero chunks and the exception message.
            IngestionResult(document.id, document.title, 0, false, ex.message)
        }
    }

    suspend fun ingestAll(documents: List<Document>): BatchIngestionResult {
        // Documents are ingested one after another, and a failed document does not stop the rest.
        val results = documents.map { ingest(it) }
        return BatchIngestionResult(
            results = results,
            totalDocuments = documents.size,
            successCount = results.count { it.success },
            failureCount = results.count { !it.success },
            totalChunks = results.sumOf { it.chunkCount }
        )
    }

    suspend fun ingestText(text: String, title: String? = null, metadata: Map<String, String> = emptyMap()): IngestionResult {
        return ingest(Document(content = text, title = title, metadata = metadata))
    }

    suspend fun ingestFile(file: File, metadata: Map<String, String> = emptyMap()): IngestionResult {
        // A missing file gives a failed result with an empty id. Text extraction runs outside
        // ingest's try block, so errors thrown by the extractor reach the caller.
        if (!file.exists()) return IngestionResult("", file.name, 0, false, "File not found: ${file.absolutePath}")
        val content = FileTextExtractor.extract(file)
        // filePath and fileSize override caller keys of the same name.
        return ingest(Document(content = content, title = file.name, metadata = metadata + mapOf(
            "filePath" to file.absolutePath, "fileSize" to file.length().toString()
        )))
    }

    suspend fun ingestDirectory(dir: File, extensions: Set<String> = setOf("txt", "md", "json", "pdf"), recursive: Boolean = true): BatchIngestionResult {
        // A non-directory is counted as one failure with zero documents.
        if (!dir.isDirectory) return BatchIngestionResult(emptyList(), 0, 0, 1, 0)
        // Only the file's extension is lowercased, so extensions must be given in lowercase to
        // match. A null listing counts as no files.
        val files = if (recursive) dir.walkTopDown().filter { it.isFile && it.extension.lowercase() in extensions }.toList()
        else dir.listFiles()?.filter { it.isFile && it.extension.lowercase() in extensions } ?: emptyList()
        // Every file is tagged with the root directory, even when it sits in a nested folder
        // during a recursive walk.
        val results = files.map { ingestFile(it, mapOf("directory" to dir.absolutePath)) }
        return BatchIngestionResult(results, files.size, results.count { it.success }, results.count { !it.success }, results.sumOf { it.chunkCount })
    }

    /**
     * Removes the entries whose sourceId matches, which is the document id set at ingest time.
     */
    suspend fun deleteDocument(id: String): Int = vectorStore.deleteBySource(id)
    suspend fun clearAll() = vectorStore.clear()
    suspend fun count(): Int = vectorStore.count()

    /** 저장된 청크 수 */
    suspend fun size(): Int = count()

    /**
     * 파일에서 텍스트를 추출 (ingest 없이 순수 추출만; PDF, DOCX, HWP, EPUB, 텍스트 …)
     */
    fun extractText(file: File): String = FileTextExtractor.extract(file)

    /** 질의 검색 (scoreThreshold 미만 제외) */
    suspend fun search(query: String, topK: Int = 5, scoreThreshold: Float = 0.3f): RetrievalResult =
        searchByQuery(query, topK, scoreThreshold)

    suspend fun searchByQuery(query: String, topK: Int = 5, minScore: Float = 0.3f, filter: Map<String, String>? = null) =
        retriever.retrieve(query, topK, minScore, filter)

    suspend fun searchByQueries(queries: List<String>, topK: Int = 5, minScore: Float = 0.3f, filter: Map<String, String>? = null) =
        retriever.retrieveMulti(queries, topK, minScore, filter)

    /**
     * 스코프 투표 기반 검색 — global + project + user 병렬 검색
     *
     * projectId와 userId가 모두 없으면 필터 없는 일반 검색
     * 1. global 스코프 — 항상 검색
     * 2. project 스코프 — projectId 있으면 검색
     * 3. user 스코프 — userId 있으면 검색
     * 4. 결과 병합: 동일 hit → 최고 점수 유지, 점수 desc 정렬
     */
    suspend fun searchScoped(
        query: String,
        projectId: Long? = null,
        userId: Long? = null,
        topK: Int = 5,
        minScore: Float = 0.3f
    ): RetrievalResult {
        if (projectId == null && userId == null) return searchByQuery(query, topK, minScore)
        // The lambda returned by createScopedSearch is called at once with both ids.
        return createScopedSearch(topK) { filter ->
            retriever.retrieve(query, topK, minScore, filter)
        }(projectId, userId)
    }

    /**
     * 멀티쿼리 스코프 투표 검색
     */
    suspend fun searchScopedQueries(
        queries: List<String>,
        projectId: Long? = null,
        userId: Long? = null,
        topK: Int = 5,
        minScore: Float = 0.3f
    ): RetrievalResult {
        if (projectId == null && userId == null) return searchByQueries(queries, topK, minScore)
        return createScopedSearch(topK) { filter ->
            retriever.retrieveMulti(queries, topK, minScore, filter)
        }(projectId, userId)
    }

    /**
     * Builds a suspend function that runs the given search once per scope and merges the results.
     */
    private fun createScopedSearch(
        topK: Int,
        search: suspend (Map<String, String>) -> RetrievalResult
    ): suspend (Long?, Long?) -> RetrievalResult = { projectId, userId ->
        coroutineScope {
            // 1. global 스코프 검색 (메타 필터 없음)
            val globalDeferred = async {
                // An empty filter searches every entry, not only entries without a scope.
                search(emptyMap())
            }

            // 2. project 스코프 검색
            val projectDeferred = if (projectId != null) async {
                // Only entries whose metadata sets scope to this exact string are matched. Ingest
                // adds no scope itself, so it must come from the caller's metadata.
                search(mapOf("scope" to "project:$projectId"))
            } else null

            // 3. user 스코프 검색
            val userDeferred = if (userId != null) async {
                search(mapOf("scope" to "user:$userId"))
            } else null

            // All searches are started before any await, so they run at the same time. If one of
            // them fails, the whole coroutineScope fails.
            val globalResult = globalDeferred.await()
            val projectResult = projectDeferred?.await()
            val userResult = userDeferred?.await()

            // 4. 병합: 동일 hit → 최고 점수 유지, 점수 desc 정렬
            val merged = mutableMapOf<String, RetrievalHit>()
            // A user's memories (marked with memoryId) come only through that user's own scope.
            for (hit in globalResult.hits) {
                // Global hits that carry memoryId are dropped.
                if ("memoryId" !in hit.metadata) merged[hit.id] = hit
            }
            for (result in listOfNotNull(projectResult, userResult)) {
                for (hit in result.hits) {
                    val existing = merged[hit.id]
                    // Only a strictly higher score replaces an existing hit. For example, a global
                    // hit at 0.8 stays ahead of the same project hit at 0.8.
                    if (existing == null || hit.score > existing.score) {
                        merged[hit.id] = hit
                    }
                }
            }
            // Up to three times topK hits are merged before they are cut back to topK.
            val sortedHits = merged.values.sortedByDescending { it.score }.take(topK)
            // The query and error come only from the global result.
            RetrievalResult(globalResult.query, sortedHits, sortedHits.size, globalResult.error)
        }
    }
}
