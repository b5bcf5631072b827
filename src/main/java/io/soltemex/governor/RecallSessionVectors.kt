package io.soltemex.governor

import java.util.concurrent.CancellationException

/**
 * R4 Session Vector Recall: retrieve relevant historical conversation turns
 * from the session's vector store.
 *
 * @return List of ContextItem, or null if no store or error occurred
 */
internal suspend fun recallSessionVectors(session: ChatSession, query: String): List<ContextItem>? {
    val store = session.planner ?: return null
    return try {
        // Exclude the most recent 10 entries from the results
        val results = store.retrieve(query, 10)
        // An empty list is returned unlogged and differs from null, which means no store or a
        // failed retrieval.
        if (results.isNotEmpty()) {
            // The logged exclude=10 repeats the retrieve argument, so change both together.
            println("[SESSION-VECTOR] Recall: ${results.size} turns found (store=${store.size}, exclude=10)")
            results.forEach { r ->
                println("[SESSION-VECTOR]   seq=${r.seq} sim=${"%.2f".format(r.similarity)} ${r.kind.name}: ${r.text.take(60)}")
            }
        }
        results
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }
}
