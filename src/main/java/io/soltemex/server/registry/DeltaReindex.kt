/*
 * Incrementally updates the knowledge index: drops vectors for removed ids, re-ingests each
 * document that has content, reports progress and prints a summary.
 */
package io.soltemex.server.registry

import io.soltemex.knowledge.Document2
import io.soltemex.knowledge.KnowledgeDocument
import io.soltemex.knowledge.KnowledgeIndexer
import kotlinx.coroutines.CoroutineScope

internal data class DeltaReindex(
    val removedIds: List<String>,
    val indexer: KnowledgeIndexer,
    val documents: List<KnowledgeDocument>
) {
    suspend fun runDeltaReindex(scope: CoroutineScope) {
        for (id in removedIds) {
            indexer.vectorStore.deleteBySource(id)
        }

        var processed = 0
        for (doc in documents) {
            // Documents without content are skipped and never advance progress.
            val content = ServiceRegistry.contentFor(doc, indexer) ?: continue
            // Deleting the document's old vectors first keeps a re-ingest from leaving stale
            // entries beside the new ones.
            indexer.vectorStore.deleteBySource(doc.documentId)
            indexer.ingest(Document2(doc.documentId, content, doc.title, mapOf(
                "scope" to doc.scope,
                "documentId" to doc.documentId,
                "contentHash" to doc.contentHash,
            )))
            // Counts ingested documents only while the total is documents.size, so with one of
            // three skipped progress ends at 2/3.
            processed++
            ServiceRegistry.reportProgress("$processed/${documents.size}")
        }
        println("[KNOWLEDGE-REINDEX] Delta completed: $processed re-indexed, ${removedIds.size} removed")
    }
}
