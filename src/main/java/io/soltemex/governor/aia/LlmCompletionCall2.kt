/*
 * Sends one COMPLETE request through the editor's LLM provider, using the editor's locale and the
 * caller's system prompt, prompt, token limit and model, and returns only the response content.
 */
package io.soltemex.governor.aia

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest

internal class LlmCompletionCall2(
    private val editor: AiaDocumentEditor
) {
    suspend fun callLlm(
        systemPrompt: String, 
        prompt: String, 
        maxTokens: Int, 
        model: String
    ): String {
        val provider: LlmProvider = AiaDocumentEditor.getLlmProvider(editor)

        val result = provider.call(
            request = LlmRequest(
                action = LlmAction.COMPLETE,
                prompt = prompt,
                locale = AiaDocumentEditor.getLocale(editor),
                maxTokens = maxTokens,
                systemPrompt = systemPrompt,
                model = model
            )
        )
        // Other fields of the provider result are discarded.
        return result.content
    }
}
