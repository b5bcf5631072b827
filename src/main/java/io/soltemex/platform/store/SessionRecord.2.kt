package io.soltemex.platform.store

/**
 * Session record with user binding.
 */
data class SessionRecord(
    val sessionId: String,
    val userId: String,
    val projectId: Long?,
    val title: String?,
    val role: String,
    val createdAt: Long,
    val lastActiveAt: Long,
    val workflowState: String? = null,
    val aiaState: String? = null,
    val lastViewedAt: Long? = null,
    val color: String? = null
)
