package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * 실행 요약
 *
 * ## 포함 필드
 * - executionId
 * - workflowId
 * - status
 * - totalDurationMs
 * - executedAt
 */
@Serializable
data class HlwExecutionSummary(
    val executionId: String,
    val workflowId: String,
    val status: String,
    val totalDurationMs: Long,
    val executedAt: String
)
