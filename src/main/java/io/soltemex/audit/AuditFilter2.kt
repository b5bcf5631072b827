/*
 * Carries optional, nullable criteria for selecting audit records, with paging that defaults to 50
 * rows from offset 0.
 */
package io.soltemex.audit

import java.time.Instant

/**
 * 감사 로그 조회 필터
 */
data class AuditFilter2(
    val userId: String? = null,
    val role: String? = null,
    val status: String? = null,
    val executionPath: String? = null,
    val sessionId: String? = null,
    val workflowId: String? = null,
    val projectId: Long? = null,
    val from: Instant? = null,
    val to: Instant? = null,
    val limit: Int = 50,
    val offset: Int = 0
) {
    /**
     * Lists every field in declared order, as a data class would, but labels the output
     * AuditFilter instead of the class's own name.
     */
    override fun toString(): String =
        "AuditFilter(userId=$userId, role=$role, status=$status, executionPath=$executionPath, " +
            "sessionId=$sessionId, workflowId=$workflowId, projectId=$projectId, from=$from, to=$to, " +
            "limit=$limit, offset=$offset)"
}
