package io.soltemex.governor

/**
 * 검증 대기 중인 자격 증명 — 도메인의 인증 엔드포인트와 사용자명/비밀번호.
 */
data class PendingCredentialVerify(
    val domain: String,
    val baseUrl: String,
    val authEndpoint: String,
    val username: String,
    val password: String
)
