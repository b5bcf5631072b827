package io.soltemex.audit

/**
 * 감사 기록 통계
 */
data class AuditStats(
    val totalRecords: Long,
    val completedCount: Long,
    val failedCount: Long,
    val pathCounts: Map<String, Long>
)
