package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 프로젝트 사용량 응답
 *
 * - todayCredits, monthCredits: 크레딧 기준 사용량
 * - maxCreditsPerDay, maxCreditsPerMonth: 크레딧 기준 한도
 */
@Serializable
data class ProjectUsageResponse(
    val projectId: Long,
    val todayCount: Long,
    val monthCount: Long,
    val todayCredits: Long = 0L,
    val monthCredits: Long = 0L,
    val maxRequestsPerDay: Int?,
    val maxCreditsPerDay: Long? = null,
    val maxCreditsPerMonth: Long? = null,
    val periodStart: String,
    val periodEnd: String
)
