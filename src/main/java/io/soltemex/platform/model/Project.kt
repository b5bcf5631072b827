package io.soltemex.platform.model

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Project - 멀티테넌시 작업 단위.
 *
 * 사용자마다 기본 프로젝트([isDefault]) 하나를 두고, 그 밖의 프로젝트는 멤버와 정책을 가진다.
 */
@Serializable
data class Project(
    val projectId: Long = 0L,
    val name: String,
    val description: String? = null,
    val ownerUserId: Long,
    val defaultModel: String = "",
    val isDefault: Boolean = false,
    val slug: String = "",
    val createdAt: String = Instant.now().toString(),
    val updatedAt: String? = null
)
