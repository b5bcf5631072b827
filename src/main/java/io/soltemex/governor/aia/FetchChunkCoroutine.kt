/*
 * Forwards one chunk of sentences to SectionRunner.askModelLimitedTagged and returns the JSON
 * objects it produces. The shared semaphore, ask function, prompts and fact tables go along
 * unchanged. FetchInChunks5Coroutine builds one instance for each five-sentence chunk and calls
 * runChunk from inside its own async task.
 */
package io.soltemex.governor.aia

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.JsonObject

class FetchChunkCoroutine(
    private val chunk: List<SectionRunner.Sentence>,
    private val semaphore: Semaphore,
    private val ask: suspend (String, String, Int, String) -> String,
    private val systemPrompt: String,
    private val userPrompt: String,
    private val factsByGroup: Map<Int, Pair<List<SectionRunner.ChapterRecord>, List<String>>>,
    private val facts: List<SectionRunner.ChapterRecord>,
    private val strings: List<String>,
    private val derived: List<SectionRunner.FactIndex>,
) {
    /**
     * The fact tables are passed whole, not narrowed to this chunk, and the chunk goes last in the
     * argument list.
     */
    suspend fun runChunk(scope: CoroutineScope): List<JsonObject> =
        SectionRunner.askModelLimitedTagged(
            semaphore, ask, systemPrompt, userPrompt,
            factsByGroup, facts, strings, derived, chunk,
        )
}
