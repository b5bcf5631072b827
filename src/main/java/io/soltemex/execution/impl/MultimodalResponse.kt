package io.soltemex.execution.impl

/**
 * Result of multimodal API call
 */
data class MultimodalResponse(
    val text: String,
    val confidence: Double? = null,
    val metadata: Map<String, String> = emptyMap()
)
