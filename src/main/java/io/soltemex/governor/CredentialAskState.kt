package io.soltemex.governor

/**
 * 자격증명 요청 상태
 *
 * - baseUrl: 접속 주소
 * - authEndpoint: 인증 엔드포인트
 * - domain: 대상 도메인
 */
data class CredentialAskState(
    val domain: String,
    val baseUrl: String,
    val authEndpoint: String
)
