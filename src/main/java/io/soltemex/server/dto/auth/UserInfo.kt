package io.soltemex.server.dto.auth

import kotlinx.serialization.Serializable

/**
 * 사용자 정보
 */
@Serializable
data class UserInfo(
    val userId: String,
    val username: String,
    val email: String,
    val roles: List<String>,
    val canCreateProject: Boolean = false,
    val alias: String? = null
)
