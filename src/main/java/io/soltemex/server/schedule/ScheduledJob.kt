package io.soltemex.server.schedule

import java.util.UUID

/**
 * 예약 작업 — 한 번(일회성) 또는 반복(cron).
 *
 * @property id           UUID 앞 8자리
 * @property kind         작업 종류
 * @property text         작업 문구
 * @property workflowId   실행할 워크플로우(없으면 null).
 * @property runAt        일회성 실행 시각(epoch millis) — 없으면 null.
 * @property cron         반복 표현식 — 없으면 null.
 * @property timezone     cron·runAt 해석용 타임존
 * @property latePolicy   놓친 예약 처리 정책
 * @property status       작업 상태(기본 "ACTIVE")
 * @property lastRunAt    마지막 실행 시각(epoch millis)
 * @property lang         언어(기본 "ko")
 */
data class ScheduledJob(
    val id: String = UUID.randomUUID().toString().take(8),
    val userId: String,
    val sessionId: String?,
    val kind: String,
    val text: String,
    val workflowId: String? = null,
    val runAt: Long? = null,
    val cron: String? = null,
    val timezone: String,
    val latePolicy: String,
    val status: String = "ACTIVE",
    val lastRunAt: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val result: String? = null,
    val lang: String = "ko"
)
