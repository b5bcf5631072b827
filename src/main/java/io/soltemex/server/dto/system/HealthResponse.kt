package io.soltemex.server.dto.system

import kotlinx.serialization.Serializable

/**
 * 헬스 체크 응답
 */
@Serializable
data class HealthResponse(
    val status: String,
    val checks: Map<String, HealthCheck>,
)
