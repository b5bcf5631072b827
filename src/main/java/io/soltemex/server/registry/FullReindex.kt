/*
 * Rebuilds the knowledge index from scratch: empties the vector store, then ingests each document
 * with content, reporting progress after each.
 */
package io.soltemex.server.registry

import io.soltemex.knowledge.Document2
import io.soltemex.knowledge.KnowledgeDocument
import io.soltemex.knowledge.KnowledgeIndexer
import kotlinx.coroutines.CoroutineScope

internal data class FullReindex(val indexer: KnowledgeIndexer, val documents: List<KnowledgeDocument>,
                               var counter: Int = 0) {
    suspend fun runFullReindex(scope: CoroutineScope) {
        // Documents skipped below therefore vanish from the index entirely.
        indexer.vectorStore.clear()
        for (doc in documents) {
            val content = ServiceRegistry.contentFor(doc, indexer) ?: continue
            indexer.ingest(Document2(doc.documentId, content, doc.title, mapOf(
                "scope" to doc.scope,
                "documentId" to doc.documentId,
                "contentHash" to doc.contentHash,
            )))

            // Progress counts up from the constructor's counter, so a nonzero start offsets every
            // report.
            counter += 1
            ServiceRegistry.reportProgress("$counter/${documents.size}")
        }
    }
}
