package io.soltemex.server.dto.auth

import kotlinx.serialization.Serializable

/**
 * 회원가입 요청
 */
@Serializable
data class RegisterRequest(
    val email: String,
    val password: String,
    val alias: String
)
