package io.soltemex.dacs

import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.ModelOverrideLlmProvider

/**
 * DACS 자문(Consultation) 런타임 설정.
 *
 * 프로그래밍 방식으로 런타임에 변경 가능.
 */
object DacsConsultationConfig {

    /** 전체 자문 활성화 여부 */
    @Volatile
    var globalEnabled: Boolean = true

    /** 자문 페르소나 수 */
    @Volatile
    var personaCount: Int = 1

    /** 자문 모델 티어 */
    @Volatile
    var modelTier: String = "primary"

    /** 자문 재시도 횟수 */
    @Volatile
    var maxRetryCount: Int = 2

    /** 자문이 활성화된 모델 목록 (provider simpleName) */
    @Volatile
    var enabledModels: MutableSet<String> = mutableSetOf(
        "AnthropicProvider",
        "OpenAIProvider",
        "ChatGptOAuthProvider",
        "GeminiProvider",
        "OllamaProvider",
        "ClaudeCodeBridgeProvider"
    )

    /**
     * 현재 활성 프로바이더에 대해 자문이 가능한지 검증.
     */
    fun enabledFor(provider: LlmProvider?): Boolean {
        if (!globalEnabled) return false
        if (provider == null) return false
        // Look up the unwrapped provider's class name, so a model override wrapper is matched by
        // the provider underneath it.
        val actual = ModelOverrideLlmProvider.unwrap(provider)
        return actual::class.simpleName in enabledModels
    }

    /**
     * 자문 불가 사유 반환.
     */
    fun disabledReason(provider: LlmProvider?): String? {
        // Same checks in the same order as enabledFor, so null here means enabledFor is true, and
        // a non-null message names the first failing condition.
        if (!globalEnabled) return "DACS 자문 전체 비활성"
        if (provider == null) return "활성 LLM 없음"
        val actual = ModelOverrideLlmProvider.unwrap(provider)
        if (actual::class.simpleName !in enabledModels) {
            return "현재 모델 (${actual::class.simpleName}) 비활성"
        }
        return null
    }
}
