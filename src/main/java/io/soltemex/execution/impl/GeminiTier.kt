package io.soltemex.execution.impl

/**
 * Gemini 계정 유형
 */
enum class GeminiTier {
    /** 알 수 없음 */
    UNKNOWN,

    /** Free tier */
    FREE,

    /** Paid tier */
    PAID
}
