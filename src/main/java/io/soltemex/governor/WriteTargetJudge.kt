package io.soltemex.governor

/**
 * Asks the LLM whether the user's message matches the earlier write target.
 *
 * The answer's last non-blank line is searched for one of:
 *
 *   - `MISMATCH`
 *   - `MATCH`
 *   - `UNCLEAR`
 *
 * Returns `UNCLEAR` when no provider is available, when none of these
 * appears, or when the call fails. Cancellation is rethrown.
 */
internal suspend fun judgeWriteTarget(
    governor: ConversationalGovernor,
    session: ChatSession,
    taskPrompt: String,
    contextText: String,
    userText: String,
    earlierText: String
): String {
    return try {
        val provider = governor.providerFor(session)
            ?: return "UNCLEAR"  // no provider → we cannot judge → fall through
        val prompt = buildString {
            append(taskPrompt)
            appendLine()
            appendLine()
            appendLine("Options: MATCH, MISMATCH, UNCLEAR")
            appendLine()
            append(contextText)
            appendLine()
            appendLine()
            appendLine("User message: \"${userText.take(500)}\"")
            appendLine()
            append("Answer:")
        }
        println("[WRITE-TARGET] prompt tail: ${prompt.substringAfter("Options:").replace("\n", " ⏎ ").take(900)}")
        val request = io.soltemex.execution.impl.LlmRequest(
            action = io.soltemex.execution.LlmAction.COMPLETE,
            prompt = prompt,
            systemPrompt = governor.systemPrompt(),
            model = governor.modelFor(session),
            maxTokens = 120,
            params = mapOf("temperature" to "0"),
            timeoutMs = 10_000L,
            perfTag = "CLASSIFY_LLM_CLASSIFY_WRITE_TARGET"
        )
        val response = provider.call(request)
        val raw = response.content.trim()
        println("[WRITE-TARGET] judge said: ${raw.replace("\n", " | ").take(200)} (user: ${userText.take(60)} | earlier=${earlierText.lines().count { it.isNotBlank() }})")
        // Only the last non-blank line counts, uppercased, so lowercase answers still match; an
        // empty answer becomes "" and yields UNCLEAR.
        val last = raw.lines().lastOrNull { it.isNotBlank() }?.trim()?.uppercase().orEmpty()
        // MISMATCH is checked before MATCH because "MATCH" is a substring of it; the other order
        // would read every MISMATCH as MATCH.
        listOf("MISMATCH", "MATCH", "UNCLEAR").firstOrNull { it in last } ?: "UNCLEAR"
    } catch (e: kotlinx.coroutines.CancellationException) {
        // CancellationException is an Exception, so it must be rethrown here before the catch-all
        // turns it into UNCLEAR.
        throw e
    } catch (_: Exception) {
        "UNCLEAR"
    }
}
