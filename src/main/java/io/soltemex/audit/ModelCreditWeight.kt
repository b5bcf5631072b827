package io.soltemex.audit

/**
 * 모델별 크레딧 추정 가중치
 *
 * 기준: 토큰 1개 당 크레딧
 */
object ModelCreditWeight {

    /** 모델명 패턴 → 가중치 (토큰당 크레딧), 먼저 일치하는 패턴이 우선 */
    private val weights: List<Pair<String, Double>> = listOf(
        // OpenAI
        "gpt-4o-mini" to 1.0,
        "gpt-4o" to 15.0,
        "gpt-4-turbo" to 30.0,
        "gpt-4" to 30.0,
        "gpt-3.5" to 0.5,
        // Anthropic
        "haiku" to 2.0,
        "sonnet" to 20.0,
        "opus" to 100.0,
        // Google
        "gemini-2.0-flash" to 1.0,
        "gemini-1.5-flash" to 1.5,
        "gemini-1.5-pro" to 10.0,
        "gemini-pro" to 10.0,
        // Ollama / Local → 무료
        "llama" to 0.0,
        "mistral" to 0.0,
        "codellama" to 0.0,
    )

    /** 알 수 없는 모델의 기본 가중치 */
    private const val DEFAULT_WEIGHT = 10.0

    /** 모델명에서 가중치 조회 (부분 매칭) */
    fun weightFor(model: String?): Double {
        if (model == null) return DEFAULT_WEIGHT
        // Lowercased so matching ignores case, e.g. "GPT-4o" still hits "gpt-4o".
        val lower = model.lowercase()
        for ((pattern, weight) in weights) {
            // First match wins, so a name must come before any shorter pattern it contains:
            // "gpt-4o-mini" matches before "gpt-4o", and "gpt-4o" before "gpt-4".
            if (lower.contains(pattern)) return weight
        }
        return DEFAULT_WEIGHT
    }

    /**
     * 크레딧 추정 계산
     *
     * 공식: (promptTokens + completionTokens) × weight
     */
    fun calculate(model: String?, promptTokens: Int?, completionTokens: Int?): Long {
        // Null token counts are taken as zero.
        val total = (promptTokens ?: 0) + (completionTokens ?: 0)
        if (total == 0) return 0L
        val w = weightFor(model)
        // toLong truncates the fraction: 3 tokens on gpt-3.5 give 3 × 0.5 = 1.5, returned as 1.
        return (total * w).toLong()
    }
}
