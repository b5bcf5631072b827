/*
 * Sends a COMPLETE request with the caller's prompts, token cap and model plus the editor's locale
 * to the editor's LLM provider, returning only the reply text.
 */
package io.soltemex.governor.aia

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmRequest

class CompletionSuspendLambda(private val editor: AiaDocumentEditor) {
    suspend fun callProvider(systemPrompt: String, prompt: String, maxTokens: Int, model: String): String {
        return AiaDocumentEditor.getLlmProvider(editor).call(
            LlmRequest(LlmAction.COMPLETE, prompt, AiaDocumentEditor.getLocale(editor), maxTokens, systemPrompt = systemPrompt, model = model)
        ).content
    }
}
