/*
 * Sends each sentence to the model as its own concurrent request and gathers the parsed JSON
 * objects from the replies. invokeTyped starts one async task per sentence in the caller's scope,
 * and the shared semaphore caps how many of these tasks build and send a request at once. Each
 * task asks the model with the prefix and a message made of the suffix and the note-annotated
 * sentence, then logs the raw reply if a builder is set and parses it.
 */
package io.soltemex.governor.aia

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class FetchAllLambda(
    private val sentences: List<SectionRunner.Sentence>,
    private val builder: StringBuilder?,
    private val semaphore: Semaphore,
    private val askModel: suspend (String, String, Int, String) -> String,
    private val prefix: String,
    private val suffix: String,
    private val idMap: HashMap<Int, Pair<String, String>>,
    private val pairMap: Map<Int, Pair<List<SectionRunner.ChapterRecord>, List<String>>>,
    private val candidates: List<SectionRunner.ChapterRecord>,
    private val keywords: List<String>,
    private val rules: List<SectionRunner.FactIndex>
) {
    suspend fun invokeTyped(scope: CoroutineScope): List<JsonObject> {
        // chunked(1) makes one-sentence chunks, so there is one task and one model call per
        // sentence, and awaitAll returns the lists in sentence order.
        val deferred = sentences.chunked(1).map { chunk ->
            scope.async {
                // Any failure (including the model call) yields an empty response
                val fixed = runCatching {
                    // The permit covers both message building and the model call, and withPermit
                    // releases it even when the call throws.
                    semaphore.withPermit {
                        val userMsg = suffix + chunk.joinToString("\n\n") {
                            NoteAppendingMapper(idMap, pairMap, candidates, keywords, rules).formatWithNote(it)
                        }
                        askModel(prefix, userMsg, 3000, "AIA_NUM_FIX")
                    }
                }.getOrElse { "" }
                // Concurrent tasks share one builder, so appends are synchronized; each entry
                // lists the sentence ids and the raw reply, which is empty after a failure.
                builder?.let { out ->
                    synchronized(out) {
                        out.append("@@FIXRAW ${chunk.joinToString(",") { IdStringMapper.idString(it) }}\n$fixed\n@@END\n")
                    }
                }
                // Every chunk holds one sentence, so each parsed object gets that sentence's id,
                // replacing any id the model returned.
                SectionRunner.shared.parseResultList(fixed).map { obj ->
                    if (chunk.size == 1) JsonObject(obj.toMutableMap().apply { put("id", JsonPrimitive(chunk[0].id)) }) else obj
                }
            }
        }
        return deferred.awaitAll().flatten()
    }
}
