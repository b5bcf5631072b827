package io.soltemex.governor

/**
 * Outbound API call decision.
 */
data class ApiCallDecision(
    val method: String,
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val body: String? = null,
)
