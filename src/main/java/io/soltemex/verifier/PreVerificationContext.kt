package io.soltemex.verifier

/**
 * 사전 검증(Pre-Verification) 컨텍스트
 *
 * API 호출 직전에 실행되는 사전 검증 데이터 구조.
 * Execution 전에 "이 작업을 실행해도 안전한가?"를 판단하기 위한 정보를 담는다.
 */
data class PreVerificationContext(
    val url: String? = null,
    val method: String? = null,
    val nodeId: String? = null,
    val knownEndpoints: List<ApiEndpoint> = emptyList(),
    val serviceBaseUrls: Map<String, String> = emptyMap(),
    val metadata: Map<String, String> = emptyMap()
)
