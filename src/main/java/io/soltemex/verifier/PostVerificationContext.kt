package io.soltemex.verifier

/**
 * 사후 검증(Post-Verification) 컨텍스트
 *
 * API 실행 후 생성된 결과물을 검증하기 위한 데이터 구조.
 * HTTP 상태코드, 응답 본문, 원래 의도를 담는다.
 */
data class PostVerificationContext(
    val nodeId: String? = null,
    val httpStatusCode: Int? = null,
    val responseBody: String? = null,
    val originalIntent: String? = null,
    val knownEndpoints: List<ApiEndpoint> = emptyList(),
    val metadata: Map<String, String> = emptyMap()
)
