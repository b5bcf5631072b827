/*
 * Fetches all source references concurrently on the IO dispatcher, each through a SourceRefFetcher
 * sharing one semaphore that limits parallel fetches.
 */
package io.soltemex.governor.aia

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

private class FetchAllScope(
    private val sourceRefs: List<SourceRef>,
    private val semaphore: Semaphore
) {
    suspend fun fetchAll(fetchAllScope: CoroutineScope): List<Pair<String, SourceLinks.SourceLink>> {
        // Results keep sourceRefs order; awaitAll throws as soon as any fetch fails.
        return sourceRefs.map { ref ->
            fetchAllScope.async(Dispatchers.IO) {
                SourceRefFetcher(semaphore, ref).invokeFetch(this)
            }
        }.awaitAll()
    }
}
