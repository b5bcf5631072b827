/*
 * Splits sentences into pairs, rechecks each pair concurrently through recheckBatch, and returns
 * the JSON replies grouped per pair, in pair order.
 */
package io.soltemex.governor.aia

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.JsonObject

/** Rechecks the sentences in batches of two, concurrently, keeping batch order. */
internal suspend fun recheckBatches(
    sentences: List<SectionRunner.Sentence>,
    semaphore: Semaphore,
    askModel: suspend (String, String, Int, String) -> String,
    systemPrompt: String,
    labelHeader: String,
    contextByLabel: Map<Int, Pair<List<SectionRunner.ChapterRecord>, List<String>>>,
    sources: List<SectionRunner.ChapterRecord>,
    originalInput: List<String>,
    perChapterFacts: List<FactIndex>,
): List<List<JsonObject>> = coroutineScope {
    // chunked(2) makes the last batch a single sentence when the count is odd: five sentences give
    // batches 2, 2, 1.
    sentences.chunked(2)
        .map { batch ->
            async {
                // All batches share one semaphore and the same context maps.
                recheckBatch(
                    batch, semaphore, askModel, systemPrompt, labelHeader,
                    contextByLabel, sources, originalInput, perChapterFacts,
                )
            }
        }
        .awaitAll()
}
