package io.soltemex.audit

import java.time.Instant

/**
 * 감사 기록 쿼리 필터
 */
data class AuditFilter(
    val userId: String? = null,
    val role: String? = null,
    val status: String? = null,
    val executionPath: String? = null,            // DB_QUERY_HLW, API_WORKFLOW_HLW 등
    val sessionId: String? = null,
    val workflowId: String? = null,
    val projectId: Long? = null,                  // 프로젝트별 감사 이력 필터
    val from: Instant? = null,
    val to: Instant? = null,
    val limit: Int = 50,
    val offset: Int = 0
)
