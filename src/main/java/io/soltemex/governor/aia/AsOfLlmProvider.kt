/*
 * Wraps another LlmProvider so that each call and callStreaming request passes through withDate
 * first, which prepends a dated preamble, may swap the model for one chosen by perfTag, and fills
 * the AIA tags before forwarding. Capability properties, cancel, listModels and preCallWaitMs pass
 * straight to the inner provider.
 */
package io.soltemex.governor.aia

import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.execution.impl.LlmResponse
import java.time.LocalDate

/**
 * AIA 전용 데코레이터 — 프롬프트 앞에 '오늘 날짜' 프리앰블과 과거시제 지시를 붙이고
 * model / llmArea / llmLevel / llmPremium 을 채운 뒤 inner provider 로 넘긴다.
 */
class AsOfLlmProvider(
    private val inner: LlmProvider,
    private val baseModel: String? = null,
    private val profile: AiaModelLevels.Profile = AiaModelLevels.Profile.PAID,
) : LlmProvider {

    companion object {
        /**
         * Rebuilt on every request from LocalDate.now() in the system default zone, so the date
         * follows the clock at call time, not at construction.
         */
        fun asOfBlock(): String =
            "[As of ${LocalDate.now()}] Today is ${LocalDate.now()}. " +
                "Anything dated before today is past: write it in the past tense, " +
                "never as upcoming. Policies, laws, officeholders, products and figures change " +
                "— when the material you are given and your own memory disagree about anything " +
                "recent, the material wins; when neither covers it, say it is uncertain " +
                "instead of presenting remembered information as current."
    }

    override val defaultModel: String get() = inner.defaultModel
    override val defaultMaxTokens: Int get() = inner.defaultMaxTokens
    override val isRpmLimited: Boolean get() = inner.isRpmLimited
    override val supportsStreaming: Boolean get() = inner.supportsStreaming
    override val supportsCacheableSystemPrompt: Boolean get() = inner.supportsCacheableSystemPrompt

    override suspend fun cancel(executionId: String) = inner.cancel(executionId)
    override suspend fun listModels() = inner.listModels()
    override suspend fun preCallWaitMs(): Long = inner.preCallWaitMs()

    private fun withDate(r: LlmRequest): LlmRequest {
        // 요청된 모델이 base 모델이면 perfTag 체급에 맞는 모델로 치환.
        val model = if (baseModel != null && r.model == baseModel)
            // Only a request naming exactly baseModel is rerouted; with baseModel null or any
            // other model, r.model passes through unchanged.
            AiaModelLevels.modelFor(r.perfTag, r.model, profile) else r.model
        // Caller-set values win: llmArea and llmLevel are filled only when null, and llmPremium
        // stays true if already set, otherwise it becomes true only for PAID_PREMIUM.
        return r.copy(
            prompt = "${asOfBlock()}\n\n${r.prompt}",
            model = model,
            llmArea = r.llmArea ?: "aia",
            llmLevel = r.llmLevel ?: AiaModelLevels.levelOf(r.perfTag).name.lowercase(),
            llmPremium = r.llmPremium || profile == AiaModelLevels.Profile.PAID_PREMIUM,
        )
    }
    override suspend fun call(request: LlmRequest): LlmResponse = inner.call(withDate(request))
    override suspend fun callStreaming(request: LlmRequest, onToken: (String) -> Unit): LlmResponse =
        inner.callStreaming(withDate(request), onToken)
}
