/*
 * Holds a query's search results and turns their content into one text, joined with a separator or
 * numbered from 1, e.g. "[1] a" then "[2] b".
 */
package io.soltemex.knowledge.vector

import kotlinx.serialization.Serializable

/**
 * Search response with its results.
 */
@Serializable
data class SearchResponse(
    val query: String,
    val results: List<SearchResult>,
    val totalFound: Int,
) {
    fun joinContents(separator: String = "\n\n---\n\n"): String =
        results.joinToString(separator) { it.content }

    fun toNumberedText(): String =
        results.mapIndexed { i, r -> "[${i + 1}] ${r.content}" }.joinToString("\n\n")
}
