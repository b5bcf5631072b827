/*
 * Starts one async refill per chart element in the caller's scope, then waits for all of them.
 * Permits are capped by the semaphore each refill shares.
 */
package io.soltemex.governor.aia

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Refills every chart slide concurrently and waits for all results.
 */
internal class RefillAllLambda(
    private val charts: List<org.jsoup.nodes.Element>,
    private val semaphore: kotlinx.coroutines.sync.Semaphore,
    private val owner: AiaDocumentEditor,
    private val research: String
) {
    /**
     * The results keep the order of charts, and an empty list gives an empty result.
     */
    suspend fun runAll(scope: CoroutineScope): List<Triple<org.jsoup.nodes.Element, String, Pair<String, String>>> =
        charts.map { element -> scope.async { ChartRefillLambda(element, semaphore, owner, research).runChartRefill() } }
            .awaitAll()
}
