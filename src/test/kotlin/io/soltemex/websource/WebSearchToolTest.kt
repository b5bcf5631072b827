/*
 * Runs the web_search tool in research mode through SoltemexToolExecutor against the registry's
 * web sources, with RelaySearch's client and available slots replaced by lambdas. The fake client
 * answers per country with fixed URLs whose last segment is the query length: the Korean query is
 * 7 characters, so every URL ends in /7. The tool's text output is scanned for URLs in order, and
 * that order is compared with the expected ranking. The original slots are captured when the class
 * is constructed and restored after each test.
 */
package io.soltemex.websource

import io.soltemex.governor.tools.SoltemexToolExecutor
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * The `web_search` tool in research mode on the registry's web sources. The search relay is the
 * maker's paid server (its stand-in answers the unpaid plan), so the relay slot gets a client
 * here that lists pages for the query: per region, official, news and user-generated hosts.
 */
class WebSearchToolTest {

    /**
     * Saved before any test replaces them, for restore() to put back.
     */
    private val client = RelaySearch.client
    private val available = RelaySearch.available

    @AfterTest
    fun restore() {
        RelaySearch.client = client
        RelaySearch.available = available
    }

    @Test
    fun `research results come ranked by source credibility, duplicates and surplus user posts left out`() = runBlocking {
        val calls = mutableListOf<String?>()
        RelaySearch.available = { true }
        // Records each country asked for, null meaning a search with no country.
        RelaySearch.client = { query, _, country, _ ->
            calls += country
            val slug = query.length.toString()
            val items = if (country == "kr") {
                // For the kr search: an official government host and an arxiv page.
                listOf("https://www.mois.go.kr/$slug", "https://arxiv.org/abs/$slug")
            } else {
                // Elsewhere: a user-generated blog post, a news page, and the same official page
                // again with a /#top suffix.
                listOf("https://blog.naver.com/$slug", "https://news.example.com/$slug", "https://www.mois.go.kr/$slug/#top")
            }
            WebSourceResult(true, "relay-${country ?: "global"}", items.map { WebSourceItem("page $it", it) })
        }
        // No other collaborators are given; only the web source registry is used.
        val tools = SoltemexToolExecutor(null, null, webSourceRegistry = ServiceRegistry.webSourceRegistry)

        val result = tools.execute("web_search", buildJsonObject {
            put("query", JsonPrimitive("태양광 보조금"))
            put("mode", JsonPrimitive("research"))
            // At most 3 results in the output.
            put("limit", JsonPrimitive(3))
        })

        assertFalse(result.isError, result.output)
        // Research mode must search both Korea and with no country.
        assertTrue(calls.containsAll(listOf("kr", null)), calls.toString())
        // \S+ takes each URL up to the next whitespace; distinct drops repeat mentions of the same
        // link.
        val urls = Regex("https?://\\S+").findAll(result.output).map { it.value }.distinct().toList()
        // Official first, then arxiv, then news; the /#top copy counts as a duplicate and the blog
        // post is left out.
        assertTrue(urls == listOf("https://www.mois.go.kr/7", "https://arxiv.org/abs/7", "https://news.example.com/7"), urls.toString())
    }

    @Test
    fun `a host that only ends in the letters of an official domain is not ranked as official`() = runBlocking {
        RelaySearch.available = { true }
        RelaySearch.client = { query, _, country, _ ->
            val slug = query.length.toString()
            val items = if (country == "kr") listOf("https://www.mois.go.kr/$slug")
                else listOf("https://news.example.com/$slug", "https://myarxiv.org/$slug")
            WebSourceResult(true, "relay-${country ?: "global"}", items.map { WebSourceItem("page $it", it) })
        }
        val tools = SoltemexToolExecutor(null, null, webSourceRegistry = ServiceRegistry.webSourceRegistry)

        val result = tools.execute("web_search", buildJsonObject {
            put("query", JsonPrimitive("태양광 보조금"))
            put("mode", JsonPrimitive("research"))
            put("limit", JsonPrimitive(3))
        })

        val urls = Regex("https?://\\S+").findAll(result.output).map { it.value }.distinct().toList()
        // myarxiv.org only ends in the same letters as arxiv.org, so it ranks below news, whereas
        // arxiv.org ranked above news in the previous test.
        assertTrue(urls == listOf("https://www.mois.go.kr/7", "https://news.example.com/7", "https://myarxiv.org/7"), urls.toString())
    }
}
