/*
 * Fetches one source reference's link while holding a semaphore permit, keyed by the reference id.
 */
package io.soltemex.governor.aia

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore

private class SourceRefFetcher(
    private val semaphore: Semaphore,
    private val sourceRef: SourceRef
) {
    suspend fun invokeFetch(fetchScope: CoroutineScope): Pair<String, SourceLinks.SourceLink> {
        semaphore.acquire()
        try {
            return sourceRef.id to SourceLinks.fetchSource(sourceRef.url!!, sourceRef.excerpt ?: "")
        } finally {
            semaphore.release()
        }
    }
}
