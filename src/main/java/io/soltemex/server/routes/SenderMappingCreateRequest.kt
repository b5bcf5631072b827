package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * 발신자 매핑 생성 요청 DTO
 */
@Serializable
data class SenderMappingCreateRequest(
    val senderId: String,
    val targetUserId: Long? = null
)
