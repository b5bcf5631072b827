package io.soltemex.governor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Suspending function that fetches all context data in parallel on the IO dispatcher,
 * returning triple of (stage, memory, vectors).
 */
suspend fun ConversationalGovernor.fetchContext(
    session: ConversationSession2,
    userInput: String
): Triple<String?, String?, List<ContextItem>> = coroutineScope {
    val stageDeferred = async(Dispatchers.IO) {
        stageManager.awaitResult(session)
    }
    val memoryDeferred = async(Dispatchers.IO) {
        recallMemoryText(session, userInput)
    }
    val vectorDeferred = async(Dispatchers.IO) {
        recallSessionVectors(session, userInput)
    }

    // All three fetches are already running. Awaiting in order only orders collection. Under
    // coroutineScope, one failure cancels the other two and rethrows.
    Triple(stageDeferred.await(), memoryDeferred.await(), vectorDeferred.await())
}
