package io.soltemex.execution.impl

import io.soltemex.execution.LlmAction

/**
 * ============================================================
 * Llm Request - Block Input Format
 * ============================================================
 *
 * Llm Action 입력 형식.
 * io.soltemex.execution.LlmAction 사용.
 */
data class LlmRequest(
    /**
     * 실행할 작업 타입
     */
    val action: LlmAction,

    /**
     * LLM에게 전달할 프롬프트
     */
    val prompt: String,

    /**
     * 사용할 LLM 모델
     */
    val model: String,

    /**
     * 최대 토큰 수
     */
    val maxTokens: Int,

    /**
     * 추가 파라미터 (temperature, top_p 등)
     *
     * 예:
     * {
     *   "temperature": "0.7",
     *   "top_p": "0.9"
     * }
     */
    val params: Map<String, String> = emptyMap(),

    /**
     * 이미지 입력
     */
    val images: List<LlmImage> = emptyList(),

    /**
     * Timeout (milliseconds)
     */
    val timeoutMs: Long? = null,

    /**
     * System prompt for AI personality/behavior
     */
    val systemPrompt: String? = null,

    /**
     * System prompt dynamic part (not cached).
     */
    val systemPromptDynamic: String? = null,

    /**
     * System prompt cacheable part.
     */
    val systemPromptCacheable: String? = null,

    /**
     * Maximum agent loop iterations for multi-turn tool calling.
     * null means no per-request override.
     */
    val maxAgentSteps: Int? = null,

    /**
     * Tool definitions for function calling
     */
    val tools: List<ToolDefinition>? = null,

    /**
     * Tool choice strategy (e.g. auto, any, none, or a specific tool name)
     */
    val toolChoice: String? = null,

    /**
     * Conversation history for multi-turn tool calling.
     */
    val messages: List<LlmMessage>? = null,

    /**
     * Performance measurement tag for log filtering.
     */
    val perfTag: String? = null,

    /**
     * Area/category for LLM Gateway cost tracking.
     */
    val llmArea: String? = null,

    /**
     * Level/phase for LLM Gateway cost tracking.
     */
    val llmLevel: String? = null,

    /**
     * Premium mode request flag.
     */
    val llmPremium: Boolean = false,

    /**
     * What the call is for (log and usage tagging), e.g. "DEV_CALL".
     */
    val purpose: String? = null,

    /**
     * Locale the answer should be written in (e.g. "ko"), when the caller knows it.
     */
    val locale: String? = null
)
