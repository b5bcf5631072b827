/*
 * Runs one blocking HTTP GET per query against the s.jina.ai search endpoint on the IO dispatcher
 * and wraps the response body as a single result item. Errors raised while building, sending or
 * reading the request come back as a failed result with the exception message rather than being
 * thrown, and both outcomes report the elapsed milliseconds.
 */
package io.soltemex.websource

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Jina AI search provider (rank 70).
 *
 * Queries GET https://s.jina.ai/{query} and returns the response text as a single item.
 */
class JinaSearchProvider : WebSearchProvider {

    override val name = "jina-reader"
    override val mode = SearchMode.S0F
    override val rank = 70
    override val isEnabled: Boolean get() = true

    override suspend fun search(query: String, maxResults: Int): WebSourceResult {
        return withContext(Dispatchers.IO) {
            val startMs = System.currentTimeMillis()
            try {
                val encodedQuery = URLEncoder.encode(query, "UTF-8")
                val url = URI("https://s.jina.ai/$encodedQuery").toURL()
                val conn = url.openConnection() as HttpURLConnection

                conn.requestMethod = "GET"
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty("X-Return-Format", "text")
                // A connect taking over 10 s, or a read stalled over 15 s, throws a timeout
                // exception that the catch turns into a failed result.
                conn.connectTimeout = 10_000
                conn.readTimeout = 15_000

                // The whole body is read into memory as UTF-8 before trimming; a non-2xx status
                // makes getInputStream throw, which also lands in the catch.
                val responseText = conn.inputStream.bufferedReader().readText()
                val elapsed = System.currentTimeMillis() - startMs

                // The snippet keeps the first 500 characters and the content the first 5000; a
                // 300-character body is kept whole in both.
                WebSourceResult(
                    success = true,
                    source = name,
                    items = listOf(
                        WebSourceItem(
                            title = "Jina Search: $query",
                            url = "https://s.jina.ai/$encodedQuery",
                            snippet = responseText.take(500),
                            content = responseText.take(5000),
                        )
                    ),
                    elapsed = elapsed,
                )
            } catch (e: Exception) {
                // The message may be null, for example for exceptions built without one.
                WebSourceResult(
                    success = false,
                    source = name,
                    error = e.message,
                    elapsed = System.currentTimeMillis() - startMs,
                )
            }
        }
    }
}
