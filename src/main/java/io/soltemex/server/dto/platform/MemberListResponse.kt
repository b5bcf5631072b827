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
