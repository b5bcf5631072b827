package io.soltemex.governor

import java.util.concurrent.CancellationException

/**
 * Memory-graph recall: returns the context text built by the memory service,
 * or null when the session has no user, no memory service is
 * available, or recall fails.
 */
suspend fun ConversationalGovernor.recallMemoryText(
    session: ChatSession,
    query: String,
): String? {
    val userId = session.userId ?: return null
    return try {
        val mem = memoryService() ?: return null
        mem.buildMemoryContext(userId, query)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }
}
