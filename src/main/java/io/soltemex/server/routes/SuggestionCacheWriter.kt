/*
 * Generates follow-up suggestions for a session and, when any come back, caches them in the
 * session metadata under "suggestions"; failures are only logged.
 */
package io.soltemex.server.routes

import io.soltemex.server.registry.ServiceRegistry
import kotlinx.coroutines.CoroutineScope

private class SuggestionCacheWriter(
    private val sessionId: String,
) {
    suspend fun runSuggestions(scope: CoroutineScope) {
        try {
            val suggestions = ChatResumeJobs.generateSuggestions(sessionId)
            if (suggestions.isNotEmpty()) {
                val manager = ServiceRegistry.instance.sessionManager()
                // A missing manager or session skips the write without logging.
                val info = manager?.findOrRestoreSession(sessionId)
                // For example, suggestions "A" and "B" are stored as the single string "A|B".
                info?.metadata?.set("suggestions", suggestions.joinToString("|"))
                println("[SUGGESTIONS] Generated ${suggestions.size} for $sessionId (cached)")
            }
        } catch (e: Exception) {
            println("[SUGGESTIONS] Failed: ${e.message}")
        }
    }
}
