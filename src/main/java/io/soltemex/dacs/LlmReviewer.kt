/*
 * Defines the reviewer persona by setting its type and two prompt texts, loaded from named
 * resources when an instance is built; everything else comes from LlmPersona.
 */
package io.soltemex.dacs

import io.soltemex.execution.impl.LlmProvider
import io.soltemex.governor.PromptResource

/**
 * Reviewer 페르소나 (LLM 기반)
 */
class LlmReviewer(
    provider: LlmProvider,
    model: String? = null,
    maxTokens: Int = 1000
) : LlmPersona(provider, model, maxTokens) {

    override val type = PersonaType.REVIEWER

    override val systemPrompt: String = PromptResource.load("dacs-reviewer-system")

    override val perspective: String = PromptResource.load("dacs-reviewer-perspective")
}
