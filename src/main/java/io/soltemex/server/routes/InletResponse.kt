package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * 유입구 응답
 */
@Serializable
data class InletResponse(
    val inletId: Long,
    val projectId: Long,
    val channelType: String,
    val channelConfig: String,
    val botProfile: String,
    val isActive: Boolean,
    val createdByUserId: Long? = null,
    val targetUserId: Long? = null,
    val createdAt: String,
    val updatedAt: String?
)
