package io.soltemex.inlet

import kotlinx.serialization.Serializable

/**
 * KakaoWork 채널 어댑터 설정
 *
 * @property appKey KakaoWork 앱 키
 * @property allowedUserIds 허용 사용자 ID 목록
 * @property verifySignature 서명 검증 여부
 */
@Serializable
data class KakaoworkChannelConfig(
    val appKey: String = "",
    val allowedUserIds: List<String> = emptyList(),
    val verifySignature: Boolean = false
)
