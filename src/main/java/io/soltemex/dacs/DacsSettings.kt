package io.soltemex.dacs

import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.ModelOverrideLlmProvider

/**
 * DACS 적용 설정.
 *
 * DACS의 on/off, 적용 모델, 역할을 관리.
 */
object DacsSettings {
    /**
     * Each field is volatile on its own, so reading several of them is not a consistent snapshot.
     */
    @Volatile
    var enabled: Boolean = true

    /** Vote priority */
    @Volatile
    var priority: Int = 1

    /** Participation role */
    @Volatile
    var role: String = "primary"

    /** Consensus threshold */
    @Volatile
    var quorum: Int = 2

    /**
     * Provider class names (simple names) that DACS guards.
     */
    @Volatile
    var guardedProviders: MutableSet<String> = mutableSetOf(
        "AnthropicProvider",
        "OpenAIProvider",
        "ChatGptOAuthProvider",
        "GeminiProvider",
        "OllamaProvider",
        "ClaudeCodeBridgeProvider",
    )

    /**
     * Unwrapping first means a model-override wrapper is judged by the provider class it wraps.
     */
    fun isGuarded(provider: LlmProvider?): Boolean {
        if (!enabled) return false
        provider ?: return false
        // An anonymous class has a null simpleName, which never matches the set, so it is treated
        // as unguarded.
        val name = ModelOverrideLlmProvider.unwrap(provider)::class.simpleName
        return name in guardedProviders
    }

    /** DACS가 비활성 상태일 때 이유 반환. 활성 상태면 null. */
    fun explainInactive(provider: LlmProvider?): String? {
        // The checks run in the same order as isGuarded, so this returns null exactly when
        // isGuarded is true.
        if (!enabled) return "DACS 자문 전체 비활성"
        provider ?: return "활성 LLM 없음"
        val name = ModelOverrideLlmProvider.unwrap(provider)::class.simpleName
        if (name !in guardedProviders) return "현재 모델 (${name}) 비활성"
        return null
    }
}
