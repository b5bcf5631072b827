package io.soltemex.server.routes

import kotlinx.serialization.Serializable

// =============================================================================
// API 테스트 콜 응답
// =============================================================================

@Serializable
data class ApiTestResult(
    val success: Boolean,
    val status: Int,
    val message: String,
)
