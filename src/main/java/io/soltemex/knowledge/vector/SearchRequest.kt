package io.soltemex.knowledge.vector

import kotlinx.serialization.Serializable

/**
 * Search request parameters.
 */
@Serializable
data class SearchRequest(
    val query: String,
    val topK: Int = 10,
    val minScore: Float = 0f,
    val filter: Map<String, String>? = null,
)
