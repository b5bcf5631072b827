package io.soltemex.governor

/**
 * Governor 응답의 라우팅 모드
 */
enum class RouteMode {
    /** Tier 1: LLM 직접 답변 */
    DIRECT,
    /** Tier 2: HLW 실행 계획서 생성 */
    HLW,
    /** Tier 1.5: 정보 수집 후 직접 답변 */
    EXECUTE_FIRST
}
