package io.soltemex.dacs

/**
 * Types of factual claims that can be verified.
 */
enum class ClaimType2 {
    /**
     * Each new constant needs a risk case in RiskAssessor.classify.
     */
    STATISTIC,      // 통계 수치 (예: "매출 50% 증가")
    RANKING,        // 순위 표현 (예: "1위", "최고")
    DATE,           // 날짜/기간 (예: "2024년 출시")
    QUOTE,          // 인용문 (예: "CEO는 ~라고 말했다")
    COMPARISON,     // 비교 주장 (예: "A가 B보다 빠르다")
    TREND           // 추세/방향 (예: "상승세", "급감")
}
