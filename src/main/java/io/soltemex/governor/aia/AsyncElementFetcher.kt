/*
 * Starts one coroutine per jsoup element in the given scope, runs call on each with the shared
 * semaphore, and waits for every result.
 */
package io.soltemex.governor.aia

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import org.jsoup.nodes.Element

internal class AsyncElementFetcher {
    /**
     * Results come back in the same order as elements; if any call fails, awaitAll throws and no
     * list is returned.
     */
    suspend fun runFetchAll(
        scope: CoroutineScope,
        elements: List<Element>,
        semaphore: Semaphore,
        owner: AiaDocumentEditor,
        language: String,
        regex: Regex,
    ): List<Pair<Element, List<Pair<String, String>>>> =
        elements.map { el ->
            scope.async { call(el, semaphore, owner, language, regex) }
        }.awaitAll()
}
