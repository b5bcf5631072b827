package io.soltemex.server.registry

import io.soltemex.knowledge.KnowledgeIndexer
import kotlinx.coroutines.CoroutineScope

/** Knowledge indexing trigger; delegates to the registry's indexer run. */
internal class KnowledgeIndexing(private val indexer: KnowledgeIndexer) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Indexing runs through ServiceRegistry.indexKnowledge with this indexer, inside the
        // caller's suspension.
        ServiceRegistry.indexKnowledge(indexer)
    }
}
