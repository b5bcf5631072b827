/*
 * A serializable response that holds the total, completed and failed record counts plus counts per
 * path.
 */
package io.soltemex.server.dto.audit

import kotlinx.serialization.Serializable

@Serializable
data class AuditStatsResponse(
    val totalRecords: Long,
    val completedCount: Long,
    val failedCount: Long,
    val pathCounts: Map<String, Long>
)
