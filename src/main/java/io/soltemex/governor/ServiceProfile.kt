package io.soltemex.governor

/**
 * 서비스 프로파일
 *
 * 접속하는 각 서비스의 주소와 인증 정보를 담습니다.
 */
data class ServiceProfile(
    /** 서비스 도메인 */
    val domain: String,

    /** API 기준 URL */
    val baseUrl: String,

    /** 인증 엔드포인트 (e.g., "/api/v1/login") */
    val authEndpoint: String? = null,

    /** 로그인 자격증명 */
    val credentials: ServiceCredentials? = null,

    /** 캐시된 세션 토큰 */
    val cachedToken: String? = null,

    /** 토큰 만료 시각 */
    val tokenExpiresAt: Long? = null,

    /** 인증 방식 */
    val authType: String = "LOGIN",

    /** 인증 파라미터 */
    val authParam: String? = null,

    /** 비밀 값 */
    val secret: String? = null,

    /** API 문서 URL */
    val docsUrl: String? = null,
) {
    /** 인증 설정 여부 (자격증명이나 비밀 값이 있거나 인증 방식이 NONE이면 true) */
    val hasAuth: Boolean get() = credentials != null || !secret.isNullOrBlank() || authType == "NONE"
}
