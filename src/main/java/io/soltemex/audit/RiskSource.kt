package io.soltemex.audit

/**
 * RiskSource - 위험 사건 출처 분류
 */
enum class RiskSource {
    /**
     * Declaration order fixes each ordinal, so reordering changes their ordinal values.
     */
    DB_QUERY_HLW,        // DB 쿼리
    API_WORKFLOW_HLW,    // API 워크플로우
    DIRECT_HLW_API,      // 직접 API 호출
    DIRECT_BLUEPRINT,    // 블루프린트 직접 실행
    WEBHOOK_TRIGGER,     // 웹훅 트리거
    COMMAND_AGENT,       // 커맨드 에이전트
    HAZARD_GUARD         // HazardGuard
}
