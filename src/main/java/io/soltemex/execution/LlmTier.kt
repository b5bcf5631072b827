package io.soltemex.execution

/**
 * 모델 이름으로 LLM 등급을 판별한다.
 *
 *   very-light (gemini-2.5-flash exact / -prefix): max_turn 7.
 *   low: max_turn 10.
 */
object LlmTier {

    fun isLowTier(model: String?): Boolean {
        // A null or blank model is never low tier, so callers get their defaults.
        if (model.isNullOrBlank()) return false
        val m = model.lowercase()
        return m.contains("flash-lite") ||
            (m.contains("flash") && m.contains("gemini")) ||
            m.contains("haiku") ||
            m.contains("llama") ||
            m.contains("phi") ||
            m.contains("mistral-small")
    }

    /**
     * gemini-2.5-flash exact / "gemini-2.5-flash-" prefix 매칭.
     */
    fun isVeryLowTier(model: String?): Boolean {
        // Every name matching here also passes isLowTier, so suggestedMaxTurns checks this first
        // and gives 7, not 10.
        if (model.isNullOrBlank()) return false
        val m = model.lowercase()
        // The hyphen prefix means "gemini-2.5-flash-lite" matches but "gemini-2.5-flashx" does
        // not.
        return m == "gemini-2.5-flash" || m.startsWith("gemini-2.5-flash-")
    }

    /**
     * 권장 max_turn. 등급별:
     *   very-light: 7 | 일반 low: 10 | 그 외: 호출부 지정값.
     */
    fun suggestedMaxTurns(model: String?, requestedDefault: Int = 30): Int =
        if (isVeryLowTier(model)) 7 else if (isLowTier(model)) 10 else requestedDefault

    // CRITICAL=3 / WARNING=1 / 그 외=0. Low-tier: CRITICAL=1, 그 외=0.
    fun suggestedDacsPersonas(model: String?, riskLevel: String): Int =
        when {
            // Very-low-tier models also land here, and "critical" in any case gives 1.
            isLowTier(model) -> when (riskLevel.uppercase()) {
                "CRITICAL" -> 1
                else -> 0
            }
            else -> when (riskLevel.uppercase()) {
                "CRITICAL" -> 3
                "WARNING" -> 1
                else -> 0
            }
        }
}
