package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * 발신자 매핑 API 응답 DTO
 */
@Serializable
data class SenderMappingResponse(
    val inletId: Long,
    val senderId: String,
    val targetUserId: Long,
    val createdAt: String
)
