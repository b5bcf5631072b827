/*
 * Fans query texts out into concurrent ReportFactsQueryTask runs that share one semaphore, one LLM
 * function and one system text, then merges their fact lists. Each query runs in its own async
 * child of the caller's scope, and the shared semaphore bounds how many LLM calls run at once.
 */
package io.soltemex.governor.aia

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.JsonObject

/** Runs one fact query per entry concurrently and flattens their results. */
private class ReportFactsFetchTask(
    private val queries: List<String>,
    private val language: String,
    private val semaphore: Semaphore,
    private val llmCall: suspend (sysp: String, up: String, maxTokens: Int, targetName: String) -> String,
    private val pendingLanguageText: String,
) {
    /**
     * The merged list keeps the order of queries, because awaitAll returns results in deferred
     * order. An empty query list gives an empty list.
     */
    suspend fun runFactQueries(scope: CoroutineScope): List<JsonObject> =
        queries.map { q ->
            scope.async {
                ReportFactsQueryTask(
                    language = language,
                    pendingSemaphore = semaphore,
                    pendingFunction = llmCall,
                    pendingLanguageText = pendingLanguageText,
                    pendingQueryText = q
                ).runFactQuery(this)
            }
        }.awaitAll().flatten()
}
