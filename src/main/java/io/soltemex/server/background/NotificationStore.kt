/*
 * Holds notifications per user in memory, newest first, trimmed to 200 per user. Every add also
 * prints a NOTIFY line to the console.
 */
package io.soltemex.server.background

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * 앱 알림 저장소 (메모리, 사용자별 최근 [MAX_PER_USER] 건).
 */
object NotificationStore {
    private const val MAX_PER_USER = 200

    private val byUser = ConcurrentHashMap<String, ConcurrentLinkedDeque<Notification>>()

    val instance: NotificationStore get() = this

    fun add(notification: Notification) {
        val queue = byUser.computeIfAbsent(notification.userId) { ConcurrentLinkedDeque() }
        queue.addFirst(notification)
        // Once a user has more than 200 notifications, the oldest are dropped from the tail.
        while (queue.size > MAX_PER_USER) queue.pollLast()
        println("[NOTIFY] ${notification.type} user=${notification.userId} — ${notification.title}")
    }

    /**
     * Converts a Notification2 field by field, with its message becoming the body, so both shapes
     * end up in the same queue.
     */
    fun add(notification: Notification2) = add(
        Notification(notification.id, notification.userId, notification.sessionId, notification.type,
            notification.title, notification.message, notification.taskId, notification.createdAt, notification.read)
    )

    fun save(notification: Notification) = add(notification)
}

/** The B-side name of [NotificationStore]. */
typealias NotificationStore2 = NotificationStore
