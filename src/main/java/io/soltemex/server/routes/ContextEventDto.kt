package io.soltemex.server.routes

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Context 상태 조회의 이벤트 모델
 */
@Serializable
data class ContextEventDto(
    val turnIndex: Int,
    val type: String,
    val status: String,
    val data: JsonObject,
)
