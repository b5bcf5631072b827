package io.soltemex.platform.model

import kotlinx.serialization.Serializable

/**
 * Project Memory data model
 *
 * Project-scoped memory.
 */
@Serializable
data class ProjectMemory(
    val id: Long = 0,
    val userId: Long,
    val projectId: Long,
    val type: MemoryType,
    val title: String,
    val content: String,
    val keywords: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
    val isActive: Boolean = true
)
