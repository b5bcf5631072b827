package io.soltemex.server.dto.auth

import kotlinx.serialization.Serializable

/**
 * 로그인 요청
 */
@Serializable
data class LoginRequest(
    val email: String,
    val password: String
)
