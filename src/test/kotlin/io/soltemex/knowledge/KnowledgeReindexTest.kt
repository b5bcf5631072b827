package io.soltemex.knowledge

import io.soltemex.knowledge.embedding.OllamaEmbeddingProvider
import io.soltemex.knowledge.vector.InMemoryVectorStore2
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.coroutines.runBlocking
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The registry's knowledge reindex of the stored documents, on the LLM stand-in's embeddings. */
class KnowledgeReindexTest {

    private val stub = LlmStub()
    private val run = UUID.randomUUID().toString().take(8)

    @AfterTest
    fun close() = stub.close()

    @Test
    fun `an empty store gets every stored document, a later run drops the vectors of a removed one`() = runBlocking {
        ServiceRegistry.start()
        val ps = ServiceRegistry.platformStore!!
        val kept = "reindex-kept-$run"
        val removed = "reindex-removed-$run"
        for (id in listOf(kept, removed)) {
            ps.saveKnowledgeDocument(KnowledgeDocument(documentId = id, title = id, content = "Lighthouses guide ships $id", contentHash = id))
        }
        val store = InMemoryVectorStore2("reindex-$run")
        val indexer = KnowledgeIndexer(OllamaEmbeddingProvider(stub.baseUrl), store)
        try {
            ServiceRegistry.indexKnowledge(indexer)
            assertTrue(store.getSources().containsAll(listOf(kept, removed)), store.getSources().toString())

            ps.deleteKnowledgeDocument(removed)
            ServiceRegistry.indexKnowledge(indexer)
            assertTrue(kept in store.getSources())
            assertFalse(removed in store.getSources())
            assertEquals(1, store.countBySource(kept), "a document indexed again replaces its chunks")
        } finally {
            ps.deleteKnowledgeDocument(kept)
        }
    }
}
