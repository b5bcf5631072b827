package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * 실행 제어 요청 DTO
 *
 * - action: 제어 동작
 * - targetId: 대상 ID
 * - workspace: 워크스페이스 경로
 * - value: 불리언 값
 * - params: 추가 파라미터
 */
@Serializable
data class ControlRequest(
    val action: String,
    val targetId: String? = null,
    val workspace: String? = null,
    val value: Boolean? = null,
    val params: Map<String, String>? = null
)
