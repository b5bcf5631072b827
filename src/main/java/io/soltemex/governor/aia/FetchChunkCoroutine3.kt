/*
 * Does the same forwarding as FetchChunkCoroutine: one chunk and the shared request inputs go
 * unchanged to SectionRunner.askModelLimitedTagged, and its JSON objects are returned.
 * FetchInChunks3Coroutine creates one instance for each three-sentence chunk.
 */
package io.soltemex.governor.aia

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.JsonObject

class FetchChunkCoroutine3(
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
    suspend fun runChunk(scope: CoroutineScope): List<JsonObject> {
        // The argument order, with the chunk last, must match askModelLimitedTagged. Every
        // instance created from one runChunks call receives the same semaphore and ask function.
        return SectionRunner.askModelLimitedTagged(
            semaphore, ask, systemPrompt, userPrompt,
            factsByGroup, facts, strings, derived, chunk,
        )
    }
}
