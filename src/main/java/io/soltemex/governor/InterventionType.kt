package io.soltemex.governor

/**
 * 실행 중 개입 유형
 *
 * - MODIFY: 수정
 * - ABORT: 실행 중단
 * - STATUS_QUERY: 현재 실행 상태 조회
 */
enum class InterventionType {
    /**
     * Same three names, in the same order, as InterventionKind.
     */
    MODIFY,
    ABORT,
    STATUS_QUERY
}
