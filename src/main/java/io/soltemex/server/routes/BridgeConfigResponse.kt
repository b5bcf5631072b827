package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * 브릿지 설정 조회/저장용 응답 DTO.
 *
 * 브릿지 URL, 프로토콜 버전(v1/v2), 활성 상태, 최종 응답 시각을 포함한다.
 *
 * @property url 브릿지 주소 (예: http://192.168.45.141:18900)
 * @property useV2 V2 프로토콜 사용 여부
 * @property active 브릿지 활성화 여부
 * @property lastSeen 브릿지 최종 응답 시각
 * @property updatedAt 설정 최종 변경 시각
 */
@Serializable
data class BridgeConfigResponse(
    val url: String,
    val useV2: Boolean,
    val active: Boolean,
    val lastSeen: Long,
    val updatedAt: Long
)
