package io.soltemex.dacs

import io.soltemex.execution.impl.LlmProvider
import io.soltemex.governor.PromptResource

/**
 * LlmAdversary — LLM 기반 위험 탐색 시스템 페르소나
 *
 * 프롬프트 텍스트는 PromptResource에서 외부 로드 (dacs-adversary-system, dacs-adversary-perspective).
 */
class LlmAdversary(
    provider: LlmProvider,
    model: String? = null,
    maxTokens: Int = 1000
) : LlmPersona(provider, model, maxTokens) {

    override val type: PersonaType = PersonaType.ADVERSARY

    /**
     * Both prompts are loaded as property initializers, so load runs during construction of each
     * instance.
     */
    override val systemPrompt: String = PromptResource.load("dacs-adversary-system")

    override val perspective: String = PromptResource.load("dacs-adversary-perspective")
}
