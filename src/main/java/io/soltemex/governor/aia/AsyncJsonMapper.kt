/*
 * Maps each JSON object concurrently, with one async coroutine per item in the caller's scope.
 * Every call gets the same session, allowed ids, semaphore, source map and scaffold queries.
 */
package io.soltemex.governor.aia

import io.soltemex.governor.ConversationSession2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.JsonObject

internal class AsyncJsonMapper {
    /**
     * Null results from call are dropped after all coroutines finish, so the list can be shorter
     * than items and positions need not line up.
     */
    suspend fun runFetchAll(
        scope: CoroutineScope,
        items: List<JsonObject>,
        language: String,
        text: String,
        session: ConversationSession2,
        allowedIds: List<String>,
        semaphore: Semaphore,
        owner: AiaDocumentEditor,
        sourceMap: Map<String, SourceRef>,
        scaffoldQueries: List<String>,
    ): List<Triple<String, List<Triple<String, String, String>>, List<String>>> =
        items.map { json ->
            scope.async {
                call(json, language, text, session, allowedIds, semaphore, owner, sourceMap, scaffoldQueries)
            }
        }.awaitAll().filterNotNull()
}
