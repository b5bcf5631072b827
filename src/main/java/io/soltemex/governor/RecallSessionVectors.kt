package io.soltemex.governor

import java.util.concurrent.CancellationException

/**
 * R4 Session Vector Recall: retrieve relevant historical conversation turns
 * from the session's vector store.
 *
 * @return List of RecalledTurn, or null if no store or error occurred
 */
internal suspend fun recallSessionVectors(session: ChatSession, query: String): List<RecalledTurn>? {
    val store = session.vectorMemory ?: return null
    return try {
        // Exclude the most recent 10 entries from the results
        val results = store.recall(query, 10)
        // An empty list is returned unlogged and differs from null, which means no store or a
        // failed retrieval.
        if (results.isNotEmpty()) {
            // The logged exclude=10 repeats the retrieve argument, so change both together.
            println("[SESSION-VECTOR] Recall: ${results.size} turns found (store=${store.size()}, exclude=10)")
            results.forEach { r ->
                println("[SESSION-VECTOR]   seq=${r.seqId} sim=${"%.2f".format(r.rawSimilarity)} ${r.role.name}: ${r.content.take(60)}")
            }
        }
        results
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }
}
