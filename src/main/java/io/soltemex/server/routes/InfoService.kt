/*
 * Each public method names one kind and delegates to fetch. fetch builds the relay URL, adds the
 * account's bearer token when one is linked, and makes a blocking HTTP call. Errors are thrown as
 * IllegalStateException for the caller to report.
 */
package io.soltemex.server.routes

import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.service.AccountSession
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * The data service behind the quick tools (`soltemex-weather`, `-news`, `-holiday`, `-quote`): the
 * account's relay (`SOLTEMEX_RELAY_URL`, `GET <relay>/info/<kind>?q=…`), called with the linked
 * account's token. Its plain-text answer is handed back as it is; no relay, or any status other
 * than 2xx, is an error the caller reports.
 */
internal object InfoService {

    /**
     * One client shared by all calls: 10 seconds to connect, while each request has 30 seconds
     * overall.
     */
    private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

    /**
     * Read on every request, system property before environment. A trailing slash is stripped so
     * appending "/info/..." never gives a double slash.
     */
    private fun relay(): String =
        (System.getProperty("SOLTEMEX_RELAY_URL") ?: System.getenv("SOLTEMEX_RELAY_URL"))
            ?.takeIf { it.isNotBlank() }?.trimEnd('/')
            ?: throw IllegalStateException("no data service is set up (SOLTEMEX_RELAY_URL)")

    private fun fetch(kind: String, q: String?, extra: String = ""): String {
        // A null query is sent as an empty q=. extra is appended unencoded, so it must already
        // start with "&".
        val query = URLEncoder.encode(q.orEmpty(), Charsets.UTF_8)
        val req = HttpRequest.newBuilder(URI.create("${relay()}/info/$kind?q=$query$extra"))
            .timeout(Duration.ofSeconds(30)).GET()
        val meta = ServiceRegistry.metaStore
        // An unlinked account or a blank token sends the request with no Authorization header.
        if (AccountSession.isLinked(meta)) AccountSession.accessToken(meta).takeIf { it.isNotBlank() }
            ?.let { req.header("Authorization", "Bearer $it") }
        val res = http.send(req.build(), HttpResponse.BodyHandlers.ofString())
        // Any non-2xx status throws with the status in its message, and the body is dropped.
        if (res.statusCode() !in 200..299) throw IllegalStateException("data service answered ${res.statusCode()}")
        return res.body()
    }

    /** Weather, air quality and sunrise/sunset; on the desktop the place may come from the device. */
    fun weather(q: String?, desktop: Boolean): String = fetch("weather", q, "&local=$desktop")

    fun news(q: String?): String = fetch("news", q)

    fun holiday(q: String?): String = fetch("holiday", q)

    fun quote(q: String?): String = fetch("quote", q)
}
