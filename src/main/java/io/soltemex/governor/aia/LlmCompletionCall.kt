package io.soltemex.governor.aia

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmRequest

/**
 * Single-turn LLM completion call object.
 *
 * Holds a reference to the owning [AiaDocumentEditor] and exposes:
 *  - [complete]              — one completed LLM call with the given maxTokens
 */
private class LlmCompletionCall(private val owner: AiaDocumentEditor) {

    /**
     * Runs a single completion with the given system prompt, user prompt, and
     * maxTokens budget. Passes [model] through as the request's model.
     */
    suspend fun complete(
        systemPrompt: String,
        userMessage: String,
        maxTokens: Int,
        model: String
    ): String {
        // The locale is read from the owner on every call rather than being kept.
        val llmRequest = LlmRequest(
            action = LlmAction.COMPLETE,
            prompt = userMessage,
            locale = AiaDocumentEditor.getLocale(owner),
            maxTokens = maxTokens,
            systemPrompt = systemPrompt,
            model = model
        )
        // Only the response content is returned, and provider exceptions reach the caller
        // unchanged.
        return AiaDocumentEditor.getLlmProvider(owner).call(llmRequest).content
    }
}
