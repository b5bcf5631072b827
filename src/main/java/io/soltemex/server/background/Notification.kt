package io.soltemex.server.background

import java.util.UUID

/**
 * 앱 알림 — 작업 완료·실패, 예약 알림, 재개된 대화 등.
 *
 * [Notification2] 는 같은 알림의 B 쪽 모양이다 (본문 이름이 message).
 */
data class Notification(
    val id: String = UUID.randomUUID().toString(),
    val userId: String,
    val sessionId: String?,
    val type: String,
    val title: String,
    val body: String,
    val taskId: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    var read: Boolean = false,
)
