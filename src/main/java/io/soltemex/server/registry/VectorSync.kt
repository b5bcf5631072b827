/*
 * Wipes every entry from the given in-memory vector store when run as a suspending task.
 */
package io.soltemex.server.registry

import io.soltemex.knowledge.vector.InMemoryVectorStore2
import kotlinx.coroutines.CoroutineScope

private data class VectorSync(val store: InMemoryVectorStore2) {
    suspend fun runVectorSync(scope: CoroutineScope) {
        store.clear()
    }
}
