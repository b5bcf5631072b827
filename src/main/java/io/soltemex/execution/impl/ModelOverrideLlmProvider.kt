package io.soltemex.execution.impl

import io.soltemex.platform.model.ModelInfo

/**
 * ModelOverrideLlmProvider — LLM 호출 시 모델만 교체하는 경량 래퍼
 *
 * request 를 재구성하지 않고 `defaultModel` 만 고정값을 돌려주며,
 * 나머지 호출은 모두 base 공급자에 위임한다.
 */
class ModelOverrideLlmProvider(
    val base: LlmProvider,
    override val defaultModel: String
) : LlmProvider by base {

    /**
     * Recursion handles any nesting, so ModelOverride(Cascade(ModelOverride(x))) yields x; for a
     * Cascade, only its primary is followed.
     */
    companion object {
        /** 재귀적으로 래퍼(ModelOverride / Cascade primary)를 벗겨 원본 Provider 반환 */
        fun unwrap(provider: LlmProvider): LlmProvider = when (provider) {
            is ModelOverrideLlmProvider -> unwrap(provider.base)
            is CascadeLlmProvider -> unwrap(provider.primary)
            else -> provider
        }
    }
}
