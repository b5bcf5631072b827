/*
 * Starts one recheck coroutine per sentence and returns their results; each call gets a
 * single-sentence list and the fixed tag, with all other inputs, including one semaphore, shared.
 */
package io.soltemex.governor.aia

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.JsonObject

// Rechecks every sentence on its own, concurrently, and collects the results in input order.
suspend fun runAllAsync(
    scope: CoroutineScope,
    sentences: List<Sentence>,
    semaphore: Semaphore,
    ask: suspend (String, String, Int?, String?) -> String,
    text1: String, text2: String,
    chapterMap: Map<Int, Pair<List<ChapterRecord>, List<String>>>,
    allChapters: List<ChapterRecord>,
    extraSections: List<String>,
    facts: List<FactIndex>
): List<List<JsonObject>> {
    // Every coroutine is launched before any is awaited, so the rechecks overlap; an empty list
    // launches nothing and yields an empty result.
    val deferreds = sentences.map { s ->
        scope.async { runRecheck(s, semaphore, ask, text1, text2, chapterMap, allChapters, extraSections, facts) }
    }
    // awaitAll keeps input order, so result i belongs to sentences[i], and it throws if any
    // recheck fails.
    return deferreds.awaitAll()
}

private suspend fun runRecheck(
    s: Sentence, semaphore: Semaphore, ask: suspend (String, String, Int?, String?) -> String,
    text1: String, text2: String,
    chapterMap: Map<Int, Pair<List<ChapterRecord>, List<String>>>,
    allChapters: List<ChapterRecord>,
    extraSections: List<String>,
    facts: List<FactIndex>
): List<JsonObject> = SectionRunner.askModelLimitedTagged(
    semaphore, ask, text1, text2, chapterMap, allChapters, extraSections, facts,
    listOf(s), "AIA_NUM_RECHECK"
)
