package io.soltemex.audit

/**
 * 실행 경로 (6가지 + GUARD)
 */
enum class ExecutionPath {
    /**
     * AuditFilter.executionPath takes these names as strings, so renaming a constant changes what
     * filters match.
     */
    DB_QUERY_HLW,
    API_WORKFLOW_HLW,
    DIRECT_HLW_API,
    DIRECT_BLUEPRINT,
    WEBHOOK_TRIGGER,
    COMMAND_AGENT,
    HAZARD_GUARD           // GUARD: 위험물 감지로 실행 차단
}
