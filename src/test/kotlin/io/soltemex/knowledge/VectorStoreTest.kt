/*
 * Checks the in-memory vector store's membership and removal: a fresh store is empty, add makes an
 * entry visible to exists, and delete reports true and empties the store again.
 */
package io.soltemex.knowledge

import io.soltemex.knowledge.vector.InMemoryVectorStore2
import io.soltemex.knowledge.vector.VectorEntry
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The in-memory vector store the knowledge pipeline stores its chunks in. */
class VectorStoreTest {

    /**
     * Passes id, vector, text and source in that order; the text is built from the id, and the
     * trailing floats become the vector, so entry("a", "doc1", 1f, 0f) has two dimensions.
     */
    private fun entry(id: String, source: String, vararg v: Float) = VectorEntry(id, v, "text $id", source)

    @Test
    fun `exists only looks, delete removes, isEmpty follows the contents`() = runBlocking {
        val store = InMemoryVectorStore2()
        assertTrue(store.isEmpty())
        store.add(entry("a", "doc1", 1f, 0f))

        assertTrue(store.exists("a"))
        // The repeated lookup fails if a check consumed the entry.
        assertTrue(store.exists("a"), "exists() must not remove the entry")
        assertFalse(store.isEmpty())

        assertTrue(store.delete("a"))
        assertFalse(store.exists("a"))
        assertTrue(store.isEmpty())
    }
}
