package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/** One AI session as listed and returned by the session routes. */
@Serializable
data class SessionResponse(
    val sessionId: String,
    val userId: String,
    val createdAt: String,
    val projectId: Long? = null,
    val title: String? = null,
    val lastActiveAt: String? = null,
    val lastViewedAt: String? = null,
    val color: String? = null,
)

/** One task of a session: its draft, how far its slots are filled, what it ran. */
@Serializable
data class TaskSummaryDto(
    val id: String,
    val label: String,
    val status: String,
    val taskType: String? = null,
    val taskTypeDisplay: String? = null,
    val targetPath: String? = null,
    val slotFillingComplete: Boolean = false,
    val isRisky: Boolean = false,
    val filledSlotsCount: Int = 0,
    val requiredSlotsCount: Int = 0,
    val executionHistoryCount: Int = 0,
    val createdAt: Long,
    val artifacts: Map<String, String> = emptyMap(),
)
