package io.soltemex.audit

import java.time.Instant

/**
 * Count and credit-sum queries take a project, optionally a user, and a `from` instant;
 * HashChainAuditStore forwards every read to its delegate.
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
}
