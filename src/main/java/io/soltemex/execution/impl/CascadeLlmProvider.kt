/*
 * Sends the request to the primary provider and, when that throws LlmProviderException, repeats it
 * on the fallback; any other exception propagates. Defaults and capability flags are taken from
 * the primary.
 */
package io.soltemex.execution.impl

import io.soltemex.platform.model.ModelInfo

/**
 * CascadeLlmProvider — primary 를 먼저 호출하고, 실패(LlmProviderException: 429, 연결 실패, 시간 초과 …)하면
 * fallback 으로 같은 요청을 다시 보낸다. 요청의 모델은 각 provider 의 기본 모델로 바꿔 보낸다.
 */
class CascadeLlmProvider(
    val primary: LlmProvider,
    val fallback: LlmProvider,
) : LlmProvider {

    override val defaultModel: String get() = primary.defaultModel
    override val defaultMaxTokens: Int get() = primary.defaultMaxTokens
    override val supportsCacheableSystemPrompt: Boolean get() = primary.supportsCacheableSystemPrompt
    override val supportsStreaming: Boolean get() = primary.supportsStreaming

    /**
     * Say the defaults are a and b. A request for a goes to the primary as a and to the fallback
     * as b, while a request for x goes to both as x.
     */
    override suspend fun call(request: LlmRequest): LlmResponse = try {
        primary.call(request.forProvider(primary))
    } catch (e: LlmProviderException) {
        println("[CASCADE] primary failed (${e.code}: ${e.message.take(120)}) → fallback ${fallback.defaultModel}")
        fallback.call(request.forProvider(fallback))
    }

    /**
     * Tokens the primary streamed before failing stay delivered, and the fallback then streams its
     * own reply from the start.
     */
    override suspend fun callStreaming(request: LlmRequest, onToken: (String) -> Unit): LlmResponse = try {
        primary.callStreaming(request.forProvider(primary), onToken)
    } catch (e: LlmProviderException) {
        println("[CASCADE] primary stream failed (${e.code}) → fallback ${fallback.defaultModel}")
        fallback.callStreaming(request.forProvider(fallback), onToken)
    }

    /**
     * Models are listed from the primary only.
     */
    override suspend fun listModels(): List<ModelInfo> = primary.listModels()

    /**
     * The or operator here does not short-circuit, so both providers are always asked to cancel.
     */
    override suspend fun cancel(executionId: String): Boolean =
        primary.cancel(executionId) or fallback.cancel(executionId)

    /** A request naming one provider's model is re-aimed at the other provider's own model. */
    private fun LlmRequest.forProvider(p: LlmProvider): LlmRequest =
        if (model.isBlank() || model == primary.defaultModel || model == fallback.defaultModel) copy(model = p.defaultModel) else this
}
