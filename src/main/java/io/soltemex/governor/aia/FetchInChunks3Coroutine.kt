/*
 * Splits the sentences into groups of three and starts one async task per group in the caller's
 * scope, each handing its group to a FetchChunkCoroutine3. It then waits for all of them. The
 * result holds one JSON list per group, so a caller wanting a flat list must flatten it.
 */
package io.soltemex.governor.aia

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.JsonObject

class FetchInChunks3Coroutine(
    private val sentences: List<SectionRunner.Sentence>,
    private val semaphore: Semaphore,
    private val ask: suspend (String, String, Int, String) -> String,
    private val systemPrompt: String,
    private val userPrompt: String,
    private val factsByGroup: Map<Int, Pair<List<SectionRunner.ChapterRecord>, List<String>>>,
    private val facts: List<SectionRunner.ChapterRecord>,
    private val strings: List<String>,
    private val derived: List<SectionRunner.FactIndex>,
) {
    // Each chunk runs as its own request in the given scope; results come back in chunk order.
    suspend fun runChunks(scope: CoroutineScope): List<List<JsonObject>> {
        // chunked keeps the remainder, so seven sentences give groups of 3, 3 and 1, and an empty
        // list gives no groups and an empty result.
        val chunks = sentences.chunked(3)
        // map starts every task before awaitAll suspends, so the requests are in flight together,
        // and awaitAll throws if any task fails.
        return chunks.map { chunk ->
            scope.async {
                FetchChunkCoroutine3(
                    chunk, semaphore, ask, systemPrompt, userPrompt,
                    factsByGroup, facts, strings, derived
                ).runChunk(this)
            }
        }.awaitAll()
    }
}
