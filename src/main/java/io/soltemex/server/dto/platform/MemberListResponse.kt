package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * Member list response.
 */
@Serializable
data class MemberListResponse(
    val members: List<MemberDto>,
    val total: Int
)

/**
 * A project member: the user and the member's role in the project.
 */
@Serializable
data class MemberDto(
    val userId: Long,
    val email: String,
    val displayName: String,
    val alias: String? = null,
    val avatarEmoji: String? = null,
    val role: String,
    val joinedAt: String
)
