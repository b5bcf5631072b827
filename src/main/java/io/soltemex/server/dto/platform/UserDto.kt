package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 사용자 정보 DTO
 */
@Serializable
data class UserDto(
    val userId: Long,
    val email: String,
    val displayName: String,
    val alias: String? = null,
    val avatarEmoji: String? = null,
    val isActive: Boolean,
    val isAdmin: Boolean,
    val canCreateProject: Boolean = false,
    val createdAt: String
)
