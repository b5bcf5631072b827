package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * HLW 생성 요청 DTO
 */
@Serializable
data class HlwGenerateRequest(
    /**
     * 생성할 HLW의 이름
     */
    val name: String,
    /**
     * 생성할 HLW의 설명
     */
    val description: String
)
