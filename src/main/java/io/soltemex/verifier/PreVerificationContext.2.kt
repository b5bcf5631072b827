package io.soltemex.verifier

/**
 * 事前検証コンテキスト
 *
 * PreVerifier2が検証に必要な情報のみを保持する。
 */
data class PreVerificationContext(
    val url: String? = null,
    val method: String? = null,
    val nodeId: String? = null,
    val knownEndpoints: List<ApiEndpoint2> = emptyList(),
    val serviceBaseUrls: Map<String, String> = emptyMap(),
    val metadata: Map<String, String> = emptyMap()
)
