package io.soltemex.verifier

/**
 * 事後検証コンテキスト
 *
 * PostVerifier2が検証に必要な情報のみを保持する。
 */
data class PostVerificationContext(
    val nodeId: String? = null,
    val httpStatusCode: Int? = null,
    val responseBody: String? = null,
    val originalIntent: String? = null,
    val knownEndpoints: List<ApiEndpoint2> = emptyList(),
    val metadata: Map<String, String> = emptyMap()
)
