package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 프로젝트 정보 DTO
 */
@Serializable
data class ProjectDto(
    val projectId: Long,
    val name: String,
    val description: String? = null,
    val ownerUserId: Long,
    val defaultModel: String = "",
    val isDefault: Boolean = false,
    val createdAt: String,
    val updatedAt: String? = null
)

/**
 * 프로젝트 생성 요청. Only the name is required.
 */
@Serializable
data class CreateProjectRequest(
    val name: String,
    val description: String? = null,
    val defaultModel: String = ""
)

/**
 * 프로젝트 수정 요청. Omitted fields stay as they are.
 */
@Serializable
data class UpdateProjectRequest(
    val name: String? = null,
    val description: String? = null,
    val defaultModel: String? = null
)
