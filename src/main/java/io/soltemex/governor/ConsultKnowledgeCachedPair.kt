/*
 * Starts the API spec and auth consults as two child coroutines in the receiver scope and waits
 * for both.
 */
package io.soltemex.governor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Runs API spec + auth consults concurrently and returns Pair<apiCtx, authCtx>.
 */
private suspend fun CoroutineScope.consultKnowledgeCachedPair(
    governor: ConversationalGovernor,
    spec: DraftSpec,
    query: String,
    session: ChatSession,
): Pair<String, String> {
    val apiDeferred  = async { fetchApiSpecAsync(governor, spec, query, session) }
    val authDeferred = async { fetchAuthAsync(governor, session) }
    // Both consults are already running, so awaiting the API one first only fixes their order in
    // the pair.
    return Pair(apiDeferred.await(), authDeferred.await())
}
