package io.soltemex.memory

import kotlinx.serialization.Serializable

/**
 * MemoryEntry — 장기 기억 엔트리
 *
 * 세션 간 유지되는 장기 기억의 단일 엔트리를 표현한다.
 * 각 엔트리는 특정 사용자에게 귀속되며, 유형과 출처에 따라 분류된다.
 */
@Serializable
data class MemoryEntry(
    val id: Long = 0L,
    val userId: Long,
    val type: LongTermMemoryType,
    val source: LongTermMemorySource,
    val title: String,
    val content: String,
    val sessionId: String? = null,
    val embeddingSynced: Boolean = false,
    val isActive: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt
)
