package io.soltemex.server.dto.auth

import kotlinx.serialization.Serializable

/**
 * 로그인 응답
 */
@Serializable
data class LoginResponse(
    val accessToken: String,
    val tokenType: String = "Bearer",
    val expiresIn: Long = 86400  // 24시간 (초 단위)
)
