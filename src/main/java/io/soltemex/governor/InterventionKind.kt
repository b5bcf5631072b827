package io.soltemex.governor

/**
 * 개입 유형
 */
enum class InterventionKind {
    /** 수정 요청 */
    MODIFY,
    /** 실행 중단 요청 */
    ABORT,
    /** 현재 상태 조회 */
    STATUS_QUERY
}
