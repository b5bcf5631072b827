/*
 * Connects three hooks to a remote relay: web search and academic search through RelaySearch, and
 * image generation through RelayImage, with AiaImageBank given a bearer supplier. install sets
 * these hooks, and each hook calls back into this object. Every call reads the account access
 * token from the meta store at that moment. A blank token returns a failure value without any
 * network call; otherwise the token goes out as a Bearer header. The relay base URL is re-read on
 * each access from the system property, then the environment, with trailing slashes trimmed.
 */
package io.soltemex.server.service

import io.soltemex.governor.aia.AiaImageBank
import io.soltemex.governor.aia.RelayImage
import io.soltemex.platform.crypto.JdbcMetaStore
import io.soltemex.websource.RelaySearch
import io.soltemex.websource.WebSourceItem
import io.soltemex.websource.WebSourceResult
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * 계정 session(accessToken)을 Bearer 로 써서 검색·논문 검색·이미지 생성을 원격 중계로 호출하고,
 * 그 클라이언트를 RelaySearch / AiaImageBank / RelayImage 에 연결한다.
 */
object SearchRelayClient {

    /** The search/image relay; `SOLTEMEX_RELAY_URL` points it elsewhere. */
    private val RELAY: String get() = (System.getProperty("SOLTEMEX_RELAY_URL") ?: System.getenv("SOLTEMEX_RELAY_URL"))
        ?.takeIf { it.isNotBlank() }?.trimEnd('/')
        ?: "https://www.relay.example/api"

    /**
     * Shared by search and academic. It sets only the 8-second connect limit, and each request
     * sets its own overall timeout.
     */
    private val http: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(8))
        .build()

    /**
     * Ignoring unknown keys lets extra relay response fields parse without error.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * 중계 클라이언트를 RelaySearch·AiaImageBank·RelayImage 에 등록한다.
     * 검색은 토큰이 있을 때만 available.
     */
    fun install(metaStore: JdbcMetaStore) {
        // This is a lambda, so token presence is checked on every call and linking or unlinking
        // takes effect without calling install again.
        RelaySearch.available = {
            AccountSession.accessToken(metaStore).isNotBlank()
        }
        RelaySearch.client = { query, limit, country, language ->
            search(metaStore, query, limit, country, language)
        }
        RelaySearch.academic = { search, filter, perPage ->
            academic(metaStore, search, filter, perPage)
        }

        // The token is read when the supplier is invoked, not captured at install time, so it may
        // be blank.
        AiaImageBank.bearer = { AccountSession.accessToken(metaStore) }
        RelayImage.client = { prompt -> image(metaStore, prompt) }
    }

    /** 이미지 생성 중계용 클라이언트. 응답은 mimeType + base64 data. */
    private val imageHttp: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10)).build()
    /**
     * Returns null for a blank token, a connection failure, any status other than 200, or a
     * missing or null data field. Otherwise it returns the decoded bytes and the MIME type, which
     * defaults to image/png.
     */
    private fun image(meta: JdbcMetaStore, prompt: String): Pair<ByteArray, String>? {
        val token = AccountSession.accessToken(meta)
        if (token.isBlank()) return null                       // 미체결
        // Prompts longer than 4000 characters are cut to their first 4000 before sending.
        val body = buildJsonObject { put("prompt", prompt.take(4000)) }.toString()
        val res = try {
            // The 120-second request timeout is much longer than this client's 10-second connect
            // limit.
            imageHttp.send(
                HttpRequest.newBuilder(URI.create("$RELAY/image"))
                    .timeout(Duration.ofSeconds(120))
                    .header("Authorization", "Bearer $token")
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString()
            )
        } catch (e: Exception) {
            println("[AIA-IMAGE] 중계 연결 실패: ${e.message}"); return null
        }
        if (res.statusCode() != 200) { println("[AIA-IMAGE] 중계 실패 HTTP ${res.statusCode()}"); return null }
        val root = json.parseToJsonElement(res.body()).jsonObject
        val data = (root["data"] as? JsonPrimitive)?.contentOrNull ?: return null
        val mime = (root["mimeType"] as? JsonPrimitive)?.contentOrNull ?: "image/png"
        // Prints "null" for the credit count when the relay omits that field.
        println("[AIA-IMAGE] 중계 그림 1장 · " + ((root["credits"] as? JsonPrimitive)?.contentOrNull) + " 크레딧")
        return Base64.getDecoder().decode(data) to mime
    }

    /**
     * Returns the HTTP status and raw body for the caller to interpret. A blank token yields 401
     * with an empty body and no request is sent.
     */
    private fun academic(meta: JdbcMetaStore, search: String, filter: String?, perPage: Int): Pair<Int, String> {
        val token = AccountSession.accessToken(meta)
        if (token.isBlank()) return 401 to ""
        val enc = { s: String -> URLEncoder.encode(s, Charsets.UTF_8) }
        // The filter parameter is added only when non-null. Values are form-encoded, so "a b"
        // becomes "a+b".
        val f = if (filter != null) "&filter=" + enc(filter) else ""
        val url = "$RELAY/search/academic?search=" + enc(search) + f + "&per-page=$perPage"
        val res = http.send(HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(25)).header("Authorization", "Bearer $token").GET().build(),
            HttpResponse.BodyHandlers.ofString())
        return res.statusCode() to res.body()
    }

    /** 계정 토큰으로 검색 중계를 호출해 WebSourceResult 로 변환한다. 토큰이 없으면 실패 결과. */
    private fun search(
        meta: JdbcMetaStore, query: String, limit: Int, country: String?, language: String?
    ): WebSourceResult {
        // Start time used for the elapsed value on both the error and success results.
        val t0 = System.currentTimeMillis()
        val token = AccountSession.accessToken(meta)
        if (token.isBlank()) return WebSourceResult(false, "soltemex-search", error = "not linked")
        val endpoint = "$RELAY/search"

        val body = buildJsonObject {
            put("query", query)
            // The limit is clamped to 1..20, so 0 is sent as 1 and 50 as 20.
            put("limit", limit.coerceIn(1, 20))
            // Country and language are left out of the body when null.
            country?.let { put("country", it) }; language?.let { put("language", it) }
        }.toString()

        val res = http.send(
            HttpRequest.newBuilder(URI.create(endpoint))
                .timeout(Duration.ofSeconds(20))
                .header("Authorization", "Bearer $token")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.ofString()
        )
        // Any 2xx status counts as success here, unlike the image call, which requires exactly
        // 200.
        if (res.statusCode() !in 200..299) {
            return WebSourceResult(false, "soltemex-search", error = "HTTP ${res.statusCode()}",
                elapsed = System.currentTimeMillis() - t0)
        }
        val root = json.parseToJsonElement(res.body()).jsonObject
        // 응답: { source, results[{title,url,snippet,date}], answer }
        fun str(r: JsonObject, k: String) = (r[k] as? JsonPrimitive)?.contentOrNull ?: ""
        val items = root["results"]?.jsonArray?.map { e ->
            val o = e.jsonObject
            // A non-blank date is prefixed to the snippet with an em dash, giving "date —
            // snippet".
            val date = str(o, "date")
            WebSourceItem(
                title = str(o, "title"),
                url = str(o, "url"),
                snippet = if (date.isNotBlank()) "$date \u2014 ${str(o, "snippet")}" else str(o, "snippet")
            )
        } ?: emptyList()
        val answer = (root["answer"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
        val src = (root["source"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
        // Succeeds when there is at least one item or a non-blank answer, so an answer with no
        // results still counts as success.
        val ok = items.isNotEmpty() || answer != null
        // The relay's reported source is appended, e.g. "soltemex-search(x)".
        val source = if (src != null) "soltemex-search($src)" else "soltemex-search"
        // The answer, if present, is passed on with a "Google answer: " label in front.
        return WebSourceResult(ok, source, items, answer?.let { "Google answer: $it" },
            elapsed = System.currentTimeMillis() - t0)
    }
}
