/*
 * Does the same fan-out as FetchInChunks3Coroutine but with groups of five, each handed to a
 * FetchChunkCoroutine. All groups share one semaphore and ask function, and one JSON list per
 * group comes back.
 */
package io.soltemex.governor.aia

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.JsonObject

class FetchInChunks5Coroutine(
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
        // Twelve sentences give groups of 5, 5 and 2. Five or fewer sentences give a single group,
        // and an empty list gives an empty result.
        val chunks = sentences.chunked(5)
        // Every task is started before awaitAll suspends. If any task fails, awaitAll throws and
        // no partial results are returned.
        return chunks.map { chunk ->
            scope.async { FetchChunkCoroutine(chunk, semaphore, ask, systemPrompt, userPrompt, factsByGroup, facts, strings, derived).runChunk(this) }
        }.awaitAll()
    }
}
