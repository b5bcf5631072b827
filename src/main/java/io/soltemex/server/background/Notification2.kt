/*
 * Holds one notification for a user, optionally tied to a session and a task. id and createdAt
 * default to a random UUID and the current time, and read can change after creation.
 */
package io.soltemex.server.background

import java.util.UUID

/**
 * 알림.
 */
data class Notification2(
    val id: String = UUID.randomUUID().toString(),
    val userId: String,
    val sessionId: String?,
    val type: String,
    val title: String,
    val message: String,
    val taskId: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    var read: Boolean = false,
) {
    override fun toString(): String =
        "Notification(id=$id, userId=$userId, sessionId=$sessionId, type=$type, title=$title, message=$message, taskId=$taskId, createdAt=$createdAt, read=$read)"
}
