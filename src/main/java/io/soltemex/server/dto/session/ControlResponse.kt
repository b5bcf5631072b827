package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * 실행 제어 응답 DTO
 *
 * @property success 성공 여부
 * @property message 결과 메시지
 * @property affectedTaskId 영향받은 태스크 ID
 */
@Serializable
data class ControlResponse(
    val success: Boolean,
    val message: String,
    val affectedTaskId: String? = null
)
