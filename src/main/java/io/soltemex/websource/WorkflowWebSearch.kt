package io.soltemex.websource

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * WorkflowWebSearch — shared web_search entry point that runs a search
 * through [SoltemexRelaySearchSource] and renders the results as JSON.
 */
object WorkflowWebSearch {
    fun noResultsMessage(query: String): String =
        "WEB_SEARCH FAILED: the soltemex search relay returned no results for '$query'. " +
            "Web search is unavailable right now."

    /**
     * Run a web search. Returns a result JSON whose `result` string is a
     * pre-rendered, numbered title/url/snippet block, or null when no items
     * were found or the relay failed.
     */
    suspend fun search(query: String, limit: Int, language: String? = null): JsonObject? {
        val source = SoltemexRelaySearchSource()
        val registry = WebSourceRegistry()
        registry.register(source)
        // Only the first two letters are kept, lowercased, so "en-US" becomes "en". A blank value
        // counts as no language.
        val lang = language?.lowercase()?.take(2)?.takeIf { it.isNotBlank() }
        // Map the two-letter language code to a search region country code.
        val country = when (lang) {
            "de" -> "de"
            "en" -> "us"
            "fr" -> "fr"
            "es" -> "es"
            "ja" -> "jp"
            "ko" -> "kr"
            "zh" -> "cn"
            "vi" -> "vn"
            "id" -> "id"
            else -> null
        }
        // Language-hinted queries try the regional search first and fall back
        // to the registry's escalating search when it finds nothing.
        val items = try {
            // With no available source the search is skipped, and the caller gets null.
            if (registry.availableSources().isEmpty()) emptyList<WebSourceItem>()
            else if (lang != null && country != null) {
                // Results are deduplicated by URL before trimming to limit, so duplicates do not
                // use up slots.
                val regional = source.searchRegion(query, limit, country, lang).items
                    .distinctBy { it.url }.take(limit)
                if (regional.isNotEmpty()) regional
                else registry.searchWithEscalation(query, limit, 1).flatMap { it.items }.distinctBy { it.url }.take(limit)
            } else registry.searchWithEscalation(query, limit, 1).flatMap { it.items }.distinctBy { it.url }.take(limit)
        } catch (e: Exception) {
            // Errors from either path become an empty list, so callers get null instead of an
            // exception.
            println("[WF-SEARCH] relay error: ${e.message}")
            emptyList<WebSourceItem>()
        }
        // The query is cut to 60 characters in the log.
        println("[WF-SEARCH] query='${query.take(60)}' items=${items.size}")
        if (items.isEmpty()) return null

        // Two items render as "2 search results:", then "[1] title" with indented url and snippet
        // lines, and a blank line between entries.
        val text = "${items.size} search results:\n\n" +
            items.mapIndexed { i, item ->
                "[${i + 1}] ${item.title}\n    ${item.url}\n    ${item.snippet}"
            }.joinToString("\n\n")
        return buildJsonObject {
            put("action", JsonPrimitive("search"))
            put("query", JsonPrimitive(query))
            put("engine", JsonPrimitive("soltemex-relay"))
            put("result", JsonPrimitive(text))
            put("items", JsonArray(items.map { item ->
                buildJsonObject {
                    put("title", JsonPrimitive(item.title))
                    put("url", JsonPrimitive(item.url))
                    put("snippet", JsonPrimitive(item.snippet))
                }
            }))
        }
    }
}
