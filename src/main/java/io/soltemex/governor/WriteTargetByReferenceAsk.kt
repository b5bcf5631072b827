package io.soltemex.governor

/**
 * Sends the given prompt to the LLM and returns the trimmed answer text.
 *
 * Exceptions are not caught here; they propagate to the caller.
 */
internal suspend fun askWriteTargetReference(
    provider: io.soltemex.execution.impl.LlmProvider,
    content: String,
    governor: ConversationalGovernor,
    maxTokens: Int,
    tag: String
): String {
    // Temperature 0 keeps the answer as repeatable as the provider allows, with a 10-second
    // timeout per call.
    val request = io.soltemex.execution.impl.LlmRequest(
        action = io.soltemex.execution.LlmAction.COMPLETE,
        prompt = content,
        systemPrompt = governor.systemPrompt(),
        model = governor.resolveModel("", provider),
        maxTokens = maxTokens,
        params = mapOf("temperature" to "0"),
        timeoutMs = 10_000L,
        perfTag = tag
    )
    val response = provider.call(request)
    return response.content.trim()
}
