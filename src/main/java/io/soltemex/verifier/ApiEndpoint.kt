package io.soltemex.verifier

/**
 * API 엔드포인트 정의
 */
data class ApiEndpoint(
    val method: String,
    val path: String,
    val description: String = "",
    val service: String = ""    // 빈 문자열 = 서비스 미구분
)
