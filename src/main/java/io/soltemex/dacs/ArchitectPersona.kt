/*
 * Ties the ARCHITECT role to a Persona2 subclass whose system prompt and perspective text come
 * from PromptLoader under the dacs-architect keys.
 */
package io.soltemex.dacs

import io.soltemex.execution.impl.LlmProvider
import io.soltemex.governor.PromptLoader

/**
 * Architect 페르소나
 *
 * 시스템 프롬프트와 평가 관점은 "dacs-architect-*" 프롬프트에서 불러온다.
 */
class ArchitectPersona(
    provider: LlmProvider,
    model: String? = null,
    maxTokens: Int = 1000
) : Persona2(provider, model, maxTokens) {

    override val role = Persona3.ARCHITECT

    /**
     * Both prompt loads run once for each instance, during construction.
     */
    override val systemPrompt = PromptLoader.loadPrompt("dacs-architect-system")

    override val perspective = PromptLoader.loadPrompt("dacs-architect-perspective")
}
