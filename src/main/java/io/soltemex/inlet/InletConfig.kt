package io.soltemex.inlet

import kotlinx.serialization.Serializable

/**
 * Inlet 설정 모델
 *
 * channelConfigJson / botProfileJson은 원본 JSON 문자열로 보관합니다.
 */
@Serializable
data class InletConfig(
    val inletId: Long = 0L,
    val projectId: Long,
    val channelType: String,
    val channelConfigJson: String = "{}",
    val botProfileJson: String = "{}",
    val isActive: Boolean = true,
    val createdByUserId: Long? = null,
    val targetUserId: Long? = null,
    val createdAt: String = "",
    val updatedAt: String? = null
)
