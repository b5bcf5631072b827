/*
 * Makes one fact-extraction LLM call while holding a permit from the shared semaphore, then pulls
 * the objects out of the answer's facts array.
 */
package io.soltemex.governor.aia

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * One fact query: runs its LLM call, parses the `{facts:[...]}` answer and
 * returns the fact objects. Any failure yields an empty list.
 */
internal class ReportFactsQueryTask(
    private val language: String,
    private val pendingSemaphore: Semaphore,
    private val pendingFunction: suspend (sysp: String, up: String, maxTokens: Int, targetName: String) -> String,
    private val pendingLanguageText: String,
    private val pendingQueryText: String,
) {
    suspend fun runFactQuery(scope: CoroutineScope): List<JsonObject> {
        // A blank language adds no prefix. Otherwise the language instruction and a blank line go
        // before the query text.
        val pref = if (language.isBlank()) ""
            else "Report language: $language — write entity, metric and period in this language.\n\n"
        // An exception while waiting for the permit or during the call becomes an empty answer, so
        // this query adds no facts instead of failing the batch.
        val raw = runCatching {
            pendingSemaphore.withPermit {
                // The arguments fill the function's sysp, up, maxTokens and targetName parameters
                // in that order.
                pendingFunction(
                    pendingLanguageText,
                    pref + pendingQueryText,
                    6_000,
                    "AIA_NUM_FACTS"
                )
            }
        }.getOrDefault("")
        val parsed = SectionRunner.parseJsonObject(raw)
        // A null parse or a non-array facts value gives an empty list, and array entries that
        // aren't objects are dropped.
        return (parsed?.get("facts") as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()
    }
}
