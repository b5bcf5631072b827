package io.soltemex.execution.impl

import io.soltemex.platform.model.ModelInfo

interface LlmProvider {
    val defaultModel: String
    val supportsCacheableSystemPrompt: Boolean get() = false
    val defaultMaxTokens: Int
    suspend fun call(request: LlmRequest): LlmResponse

    /** 호출 직전 rate limit 대기 (밀리초). RPM 제한이 없으면 0. */
    suspend fun preCallWaitMs(): Long = 0L

    /** 이 프로바이더가 RPM 제한을 가지는지 */
    val isRpmLimited: Boolean get() = false

    /**
     * 스트리밍 호출 — 응답 텍스트가 토큰 단위로 도착할 때마다 [onToken]을 호출한다.
     * 기본 구현은 non-streaming [call]으로 폴백 (supportsStreaming=false).
     */
    suspend fun callStreaming(
        request: LlmRequest,
        onToken: (String) -> Unit
    ): LlmResponse {
        // Fallback makes one non-streaming call, then hands the whole text to onToken exactly once
        // before returning.
        val response = call(request)
        onToken(response.content)  // 전체를 한 번에 전달
        return response
    }

    /** 이 프로바이더가 네이티브 스트리밍을 지원하는지 */
    val supportsStreaming: Boolean get() = false

    /**
     * 프로바이더에서 사용 가능한 모델 목록 조회
     */
    suspend fun listModels(): List<ModelInfo> = emptyList()

    /**
     * Every provider must implement cancellation, because, unlike the other members, it has no
     * default.
     */
    suspend fun cancel(executionId: String): Boolean
}
