package io.soltemex.server.background

import java.util.UUID

/**
 * soltemex Background Task — 백그라운드 작업의 상태 기록
 */
data class BackgroundTask(
    val taskId: String = UUID.randomUUID().toString(),
    val sessionId: String,
    val userId: String,
    val type: String,
    val locale: String? = null,
    var status: BgTaskStatus = BgTaskStatus.PENDING,
    var progress: Int = 0,
    var progressDetail: String? = null,
    var resultMessage: String? = null,
    var error: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    var completedAt: Long? = null,
    var notified: Boolean = false   // 완료 알림 발송 여부
)
