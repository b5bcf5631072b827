package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * HLW 생성 응답 DTO
 */
@Serializable
data class HlwGenerateResponse(
    /**
     * 생성된 워크플로 (문자열)
     */
    val workflow: String
)
