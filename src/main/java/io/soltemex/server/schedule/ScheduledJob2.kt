package io.soltemex.server.schedule

import java.util.UUID

/**
 * Scheduled Job — 예약된 알림/워크플로우
 */
data class ScheduledJob2(
    val jobId: String = UUID.randomUUID().toString().take(8),
    val userId: String,
    val sessionId: String?,
    val kind: String,
    val text: String,                          // 알림 텍스트
    val workflowId: String? = null,
    val runAt: Long? = null,                   // 1회성 실행 시각
    val cron: String? = null,                  // 반복 실행용 cron 식
    val timezone: String,
    val latePolicy: String,                    // 늦은 실행 처리 방식
    val status: String = "ACTIVE",
    val lastRunAt: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val result: String? = null,
    val lang: String = "ko"
)
