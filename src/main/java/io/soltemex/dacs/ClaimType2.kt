package io.soltemex.dacs

// ═══════════════════════════════════════════════════════════════════
// Claim Verifier Types
// 주장 검증기 타입
// ═══════════════════════════════════════════════════════════════════

/**
 * 주장의 유형 분류
 *
 * 예: "연평균 28% 성장" -> STATISTIC, "2025년 1월 출시" -> DATE
 */
enum class ClaimType {
    /**
     * Adding a value forces ClaimRiskClassifier's exhaustive when to assign it a level.
     */
    STATISTIC,
    RANKING,
    DATE,
    QUOTE,
    COMPARISON,
    TREND
}
