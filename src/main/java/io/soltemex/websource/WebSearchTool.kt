package io.soltemex.websource

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * WEB_SEARCH handler — searches through the search relay source and formats the
 * results as JSON, or returns null when nothing was found.
 */
object WebSearchTool {

    /**
     * Failure message for a query that produced no search results.
     */
    fun failureMessage(query: String): String =
        "WEB_SEARCH FAILED: the soltemex search relay returned no results for '$query'. " +
        "Web search is unavailable right now."

    /** The form the plug-in callers use: the same as [searchAsJson]. */
    suspend fun search(query: String, limit: Int, language: String? = null): JsonObject? =
        searchAsJson(query, limit, language)

    /**
     * Search and return the search-result JSON for a query.
     *
     * Order:
     *  1. when [language] maps to a known country, a localized search through the relay.
     *  2. otherwise, or when the localized search found nothing, the neutral
     *     aggregator search.
     *  3. null — no results.
     *
     * Shape:
     * ```
     * { action, query, engine, result: "<formatted snippets>", items: [{ title, url, snippet }] }
     * ```
     */
    suspend fun searchAsJson(query: String, limit: Int, language: String? = null): JsonObject? {
        val searchProvider = WebSearchProvider2()
        val aggregator = WebSourceAggregator().apply {
            addSource(searchProvider)
        }
        // The language code (e.g. "de") steers results toward the matching country.
        val lang = language?.lowercase()?.take(2)?.takeIf { it.isNotBlank() }
        // Only these languages are steered; any other code gives null and the neutral search.
        // Example: "en-GB" becomes "en" and maps to "us".
        val country = lang?.let {
            when (it) {
                "de" -> "de"; "fr" -> "fr"; "es" -> "es"
                "ja" -> "jp"; "ko" -> "kr"; "zh" -> "cn"; "vi" -> "vn"; "id" -> "id"
                "en" -> "us"; else -> null
            }
        }
        val items: List<WebSourceItem2> = try {
            // With no enabled sources, the relay is never called and the method returns null.
            if (aggregator.getEnabledSources().isEmpty()) {
                emptyList()
            } else if (country != null && lang != null) {
                val localized = searchProvider.searchLocalized(query, limit, country, lang)
                    .items.distinctBy { it.url }.take(limit)
                if (localized.isNotEmpty()) localized
                else {
                    // Localized search gave nothing — fall back to the neutral search.
                    val results = aggregator.searchSources(query, maxPerProvider = limit, maxTotal = 1)
                    results.flatMap { it.items }.distinctBy { it.url }.take(limit)
                }
            } else {
                val results = aggregator.searchSources(query, maxPerProvider = limit, maxTotal = 1)
                results.flatMap { it.items }.distinctBy { it.url }.take(limit)
            }
        } catch (e: Exception) {
            println("[WF-SEARCH] relay error: ${e.message}")
            emptyList()
        }

        // The logged query is capped at 60 characters.
        println("[WF-SEARCH] query='${query.take(60)}' items=${items.size}")
        if (items.isEmpty()) return null
        // Numbering starts at 1 to match the count in the header line.
        val lines = items.mapIndexed { i, item ->
            "[${i + 1}] ${item.title}\n    ${item.url}\n    ${item.snippet}"
        }
        val formatted = "${items.size} search results:\n\n" + lines.joinToString("\n\n")
        return buildJsonObject {
            put("action", JsonPrimitive("search"))
            put("query", JsonPrimitive(query))
            put("engine", JsonPrimitive("soltemex-relay"))
            put("result", JsonPrimitive(formatted))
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
