package io.soltemex.execution.impl

/**
 * ============================================================
 * Llm Usage - Token Usage Information
 * ============================================================
 *
 * Llm 호출 시 토큰 사용량 정보.
 */
data class LlmUsage(
    /**
     * Prompt 토큰 수
     */
    val promptTokens: Int,

    /**
     * Completion 토큰 수
     */
    val completionTokens: Int,

    /**
     * 총 토큰 수
     */
    val totalTokens: Int,

    /**
     * Cache-hit prompt tokens.
     */
    val cacheReadTokens: Int = 0,

    /**
     * LLM API call cost in USD.
     */
    val costUsd: Double = 0.0,

    /**
     * ID of the model that actually produced this response.
     *
     * null when model info was not available.
     */
    val model: String? = null,

    /**
     * Credits consumed for this LLM API call.
     */
    val credits: Long = 0
) {
    companion object {
        /**
         * totalTokens is derived as prompt plus completion, so of(120, 30) gives 150. Cache reads,
         * cost and credits stay zero.
         */
        fun of(promptTokens: Int, completionTokens: Int, model: String? = null): LlmUsage {
            return LlmUsage(
                promptTokens = promptTokens,
                completionTokens = completionTokens,
                totalTokens = promptTokens + completionTokens,
                model = model
            )
        }

        /**
         * ZERO is the neutral start for summing with plus. Adding it leaves every count, cost and
         * credit unchanged, and its null model lets the other usage's model come through.
         */
        val ZERO: LlmUsage = LlmUsage(0, 0, 0)
    }

    /**
     * Aggregate two LlmUsage instances.
     */
    operator fun plus(other: LlmUsage): LlmUsage = LlmUsage(
        promptTokens = promptTokens + other.promptTokens,
        completionTokens = completionTokens + other.completionTokens,
        totalTokens = totalTokens + other.totalTokens,
        cacheReadTokens = cacheReadTokens + other.cacheReadTokens,
        costUsd = costUsd + other.costUsd,
        model = model ?: other.model,
        credits = credits + other.credits
    )
}
