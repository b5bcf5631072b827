package io.soltemex.inlet

import kotlinx.serialization.Serializable

/**
 * LINE WORKS 채널 어댑터 설정
 *
 * @property botId LINE WORKS Bot ID
 * @property accessToken LINE WORKS Bot API Access Token
 * @property allowedUserIds 허용 사용자 ID 목록
 * @property verifySignature 서명 검증 여부
 */
@Serializable
data class LineWorksChannelConfig(
    val botId: String,
    val accessToken: String,
    val allowedUserIds: List<String> = emptyList(),
    val verifySignature: Boolean = false
)
