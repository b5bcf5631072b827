package io.soltemex.audit

import java.time.Instant

/**
 * Count and credit-sum queries take a project, optionally a user, and a `from` instant;
 * HashChainAuditStore forwards every read to its delegate.
 *
 * The B-side callers use other names for the same queries (append, refresh, countProject*,
 * countMember*, findAuditEvents, query); they are the defaults below.
 */
interface AuditStore {
    fun insert(record: AuditRecord)
    fun findById(auditId: String): AuditRecord?
    fun findAll(filter: AuditFilter = AuditFilter()): List<AuditRecord>
    fun stats(): AuditStats

    /**
     * 프로젝트별 요청 횟수 카운트
     */
    fun countByProject(projectId: Long, from: Instant): Long

    /**
     * 프로젝트+사용자별 요청 횟수 카운트
     */
    fun countByProjectAndUser(projectId: Long, userId: String, from: Instant): Long

    /**
     * 프로젝트별 크레딧 합산
     */
    fun sumCreditsByProject(projectId: Long, from: Instant): Long

    /**
     * 프로젝트+사용자별 크레딧 합산
     */
    fun sumCreditsByProjectAndUser(projectId: Long, userId: String, from: Instant): Long

    // ================================================================
    // The B-side names
    // ================================================================

    fun append(record: AuditRecord) = insert(record)
    fun refresh(): AuditStats = stats()
    fun findAuditEvents(filter: AuditFilter2): List<AuditRecord> = findAll(filter.toAuditFilter())
    fun query(filter: AuditFilter2): List<AuditRecord> = findAll(filter.toAuditFilter())
    fun countProjectRequests(projectId: Long, from: Instant): Long = countByProject(projectId, from)
    fun countMemberRequests(projectId: Long, userId: String, from: Instant): Long =
        countByProjectAndUser(projectId, userId, from)
    fun countProjectCredits(projectId: Long, from: Instant): Long = sumCreditsByProject(projectId, from)
    fun countMemberCredits(projectId: Long, userId: String, from: Instant): Long =
        sumCreditsByProjectAndUser(projectId, userId, from)
}

private fun AuditFilter2.toAuditFilter() = AuditFilter(
    userId = userId, role = role, status = status, executionPath = executionPath, sessionId = sessionId,
    workflowId = workflowId, projectId = projectId, from = from, to = to, limit = limit, offset = offset
)
