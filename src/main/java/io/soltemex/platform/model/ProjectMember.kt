package io.soltemex.platform.model

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * ProjectMember - 프로젝트 멤버십과 역할.
 */
@Serializable
data class ProjectMember(
    val projectId: Long,
    val userId: Long,
    val role: ProjectRole,
    val createdAt: String = Instant.now().toString()
)
