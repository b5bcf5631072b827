package io.soltemex.knowledge.vector

/**
 * Search request parameters.
 */
data class SearchRequest(
    val query: String,
    val topK: Int = 10,
    val minScore: Float = 0f,
    val filter: Map<String, String>? = null,
)
