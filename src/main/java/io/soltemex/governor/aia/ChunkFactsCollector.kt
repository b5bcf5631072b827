/*
 * Starts one extractor per non-blank source at once in the given scope and gathers their facts
 * into a map keyed by label. All extractors share one semaphore, which caps concurrent model calls
 * across sources.
 */
package io.soltemex.governor.aia

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

internal class ChunkFactsCollector(
    private val sources: List<Pair<String, String>>,
    private val languagePrefix: String,
    private val limiter: Semaphore,
    private val llmCall: suspend (String, String, Int, String) -> String,
    private val provider: String,
) {
    suspend fun runSuspend(scope: CoroutineScope): Map<String, List<Fact>> {
        val validSources = sources.filter { it.second.isNotBlank() }
        val deferredList =
            validSources.map { (label, text) ->
                scope.async {
                    ChunkFactExtractor(
                        text,
                        languagePrefix,
                        label,
                        limiter,
                        llmCall,
                        provider,
                    ).runSuspend(this)
                }
            }
        // If two sources share a label, the later one's facts replace the earlier one's.
        return deferredList.awaitAll().toMap()
    }
}
