package io.soltemex.audit

/**
 * CostEstimator - LLM 토큰 비용 추정기
 *
 * 모델별 단가 테이블 기반 비용 추정.
 */
object CostEstimator {

    // 모델별 기본 토큰 단가 (상대 비용)
    private val PRICE_TABLE = listOf(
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
        // Ollama (local - free)
        "llama" to 0.0,
        "mistral" to 0.0,
        "codellama" to 0.0
    )

    private const val DEFAULT_PRICE = 10.0 // 알 수 없는 모델 기본 단가

    /**
     * 모델명에서 토큰 단가를 추출
     *
     * @param llmModel LLM 모델명 (e.g., "gemini-2.0-flash", "claude-3-5-sonnet-20241022")
     * @return 토큰당 상대 단가
     */
    fun getUnitPrice(llmModel: String?): Double {
        if (llmModel == null) return DEFAULT_PRICE
        val lower = llmModel.lowercase()
        // The first substring match wins, so "gpt-4o-mini" must precede "gpt-4o", which must
        // precede "gpt-4". Matching ignores case.
        for ((key, price) in PRICE_TABLE) {
            if (lower.contains(key)) return price
        }
        return DEFAULT_PRICE
    }

    /**
     * 토큰 수에서 비용 추정
     *
     * @param llmModel LLM 모델명
     * @param promptTokens 입력 토큰 수 (null → 0)
     * @param completionTokens 출력 토큰 수 (null → 0)
     * @return 상대 비용. 토큰 수 합이 0이면 0.
     */
    fun estimateCost(
        llmModel: String?,
        promptTokens: Int?,
        completionTokens: Int?
    ): Long {
        // Null token counts count as zero.
        val totalTokens = (promptTokens ?: 0) + (completionTokens ?: 0)
        if (totalTokens == 0) return 0L

        val unitPrice = getUnitPrice(llmModel)
        // The fraction is truncated: 1000 prompt + 500 completion on "gemini-1.5-flash" gives 1500
        // × 1.5 = 2250.
        return (totalTokens * unitPrice).toLong()
    }
}
