package io.soltemex.governor

/**
 * Sends the given prompt to the LLM for a write-value vote and
 * returns the trimmed raw answer.
 *
 * Returns null when no provider is available or the call fails.
 * Cancellation is rethrown.
 */
internal suspend fun castValueVote(
    governor: ConversationalGovernor,
    session: ChatSession,
    prompt: String
): String? {
    return try {
        val provider = governor.providerFor(session) ?: return null
        val request = io.soltemex.execution.impl.LlmRequest(
            action = io.soltemex.execution.LlmAction.COMPLETE,
            prompt = prompt,
            systemPrompt = governor.systemPrompt(),
            model = governor.modelFor(session),
            maxTokens = 80,
            params = mapOf("temperature" to "0"),
            timeoutMs = 10_000L,
            perfTag = "CLASSIFY_WRITE_VALUES"
        )
        val response = provider.call(request)
        response.content.trim()
    } catch (e: kotlinx.coroutines.CancellationException) {
        // Rethrown before the catch-all, which would otherwise turn coroutine cancellation into a
        // null vote.
        throw e
    } catch (_: Exception) {
        // Any failure yields null, the same as a missing provider, so the caller cannot tell them
        // apart.
        null
    }
}
