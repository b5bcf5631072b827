package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 멤버 추가 요청
 */
@Serializable
data class AddMemberRequest(
    val email: String,
    val role: String = "MEMBER"
)
