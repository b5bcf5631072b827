package io.soltemex.inlet

import kotlinx.serialization.Serializable

/**
 * InletSenderMapping — Inlet의 발신자 → 대상 사용자 매핑
 *
 * 1 sender = 1 target user
 */
@Serializable
data class InletSenderMapping(
    val inletId: Long,
    val senderId: String,
    val targetUserId: Long,
    val createdAt: String = ""
)
