package io.soltemex.server.service

import io.soltemex.governor.aia.ImageBankClient
import io.soltemex.governor.aia.ImageFetchHook
import io.soltemex.platform.crypto.CryptoKey
import io.soltemex.websource.SearchHooks
import io.soltemex.websource.WebSourceItem2
import io.soltemex.websource.WebSourceResult2
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * 웹검색·학술 검색·이미지 생성을 중계 서버로 프록시하는 훅을 제공한다.
 *
 * 단말의 [CryptoKey] 로 계정 토큰을 꺼내 Bearer 로 쓴다. 토큰이 없으면 각 경로가
 * 미연동 결과(401, "not linked", null)를 돌려준다.
 *
 * [registerHooks] 가 [SearchHooks] 등에 훅을 등록한다.
 */
object AiaWebService {

    /** The search/image relay; `SOLTEMEX_RELAY_URL` points it elsewhere. */
    private val RELAY: String get() = (System.getProperty("SOLTEMEX_RELAY_URL") ?: System.getenv("SOLTEMEX_RELAY_URL"))
        ?.takeIf { it.isNotBlank() }?.trimEnd('/')
        ?: "https://relay.example/api"

    /**
     * This client is shared by web and academic search. Per-request timeouts of 20 and 25 seconds
     * apply on top of this connect timeout.
     */
    private val searchClient: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(8))
        .build()

    /** 응답 본문 파서 — 모르는 키는 무시한다. */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * 검색·학술 검색·이미지 훅을 등록한다.
     *
     * 접근 가능 판정과 호출은 모두 **단말의 CryptoKey** 로 계정 토큰을 꺼낸다.
     * 검색 훅은 일시 정지 함수라 블로킹 호출을 IO 디스패처에서 실행한다.
     */
    fun registerHooks(cryptoKey: CryptoKey) {
        // This is a lambda, so link state is read each time it is invoked, not fixed at
        // registration.
        SearchHooks.setEnabledCheck { AccountService.isLinked(cryptoKey) }
        // search3 blocks on HttpClient.send, so it runs on the IO dispatcher.
        SearchHooks.setSearchHook { query, limit, country, language ->
            withContext(Dispatchers.IO) { search3(cryptoKey, query, limit, country, language) }
        }
        // 학술 검색은 중계 서버의 /api/search/academic 경로로 프록시한다.
        SearchHooks.setFormatHook { query, format, perPage ->
            academicSearch(cryptoKey, query, format, perPage)
        }
        // AIA 의 ImageBank 에 단말의 계정 토큰을 넘긴다 — 토큰이 비어 있으면 null.
        ImageBankClient.tokenProvider = { AccountService.getAccessToken(cryptoKey).ifBlank { null } }
        ImageFetchHook.fetcher = { query -> fetchImage(cryptoKey, query) }
    }

    /**
     * 중계 서버로 이미지 1장 생성을 요청한다 (`POST /api/image`).
     *
     * 토큰이 없거나 요청·응답이 실패하면 null, 성공하면 (이미지 바이트, MIME 타입).
     * 응답에 MIME 타입이 없으면 image/png 로 본다.
     */
    private fun fetchImage(cryptoKey: CryptoKey, query: String): Pair<ByteArray, String>? {
        val token = AccountService.getAccessToken(cryptoKey)
        if (token.isBlank()) return null
        val body = buildJsonObject {
            // 프롬프트는 4000자로 절단해 보낸다.
            put("prompt", query.take(4000))
        }.toString()
        // HttpClient.send 는 동기(블로킹)이다.
        val resp = try {
            imageClient.send(
                HttpRequest.newBuilder(URI.create("$RELAY/image"))
                    .timeout(Duration.ofSeconds(120))
                    .header("Authorization", "Bearer $token")
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString()
            )
        } catch (e: Exception) {
            // Any exception, including the 120-second request timeout, degrades to no image.
            println("[AIA-IMAGE] 중계 연결 실패: ${e.message}")
            return null
        }
        if (resp.statusCode() != 200) {
            // 200 이외 응답이면 이미지 없이 흐른다.
            println("[AIA-IMAGE] 중계 실패 HTTP ${resp.statusCode()}")
            return null
        }
        val obj = json.parseToJsonElement(resp.body()).jsonObject
        // A 200 reply without a string "data" field still yields null. Invalid Base64 makes decode
        // throw instead.
        val b64 = (obj["data"] as? JsonPrimitive)?.contentOrNull ?: return null
        val mime = (obj["mimeType"] as? JsonPrimitive)?.contentOrNull ?: "image/png"
        // Credits are only logged, and print as "null" when absent.
        val remaining = (obj["credits"] as? JsonPrimitive)?.contentOrNull
        println("[AIA-IMAGE] 중계 그림 1장 · ${remaining} 크레딧")
        return Base64.getDecoder().decode(b64) to mime
    }

    /** 중계 이미지 생성 전용 클라이언트. */
    private val imageClient: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build()

    /**
     * 학술 검색을 중계 서버로 프록시한다 → (HTTP 상태, 응답 본문).
     *
     * 검색식과 필터는 URL 인코딩만 해서 그대로 싣는다. 토큰이 없으면 (401, "").
     */
    private fun academicSearch(
        cryptoKey: CryptoKey,
        query: String,
        format: String?,
        perPage: Int,
    ): Pair<Int, String> {
        val token = AccountService.getAccessToken(cryptoKey)
        if (token.isBlank()) return 401 to ""
        // URLEncoder does form encoding, so a space becomes '+', and '&' and '=' are escaped.
        val q = UrlEncoder.encodeQuery(query)
        // A null format omits the filter parameter entirely.
        val f = if (format != null) "&filter=${UrlEncoder.encodeQuery(format)}" else ""
        // perPage is passed through unclamped, unlike the web search limit.
        val url = "$RELAY/search/academic?search=$q$f&per-page=$perPage"
        val resp = searchClient.send(
            HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(25))
                .header("Authorization", "Bearer $token")
                .GET().build(),
            HttpResponse.BodyHandlers.ofString()
        )
        return resp.statusCode() to resp.body()
    }

    /**
     * 웹검색을 중계 서버로 프록시하고 결과를 [WebSourceResult2] 로 정규화한다.
     * 실패하면 상태 코드를 error 문자열에 싣는다.
     */
    private fun search3(
        cryptoKey: CryptoKey,
        query: String,
        limit: Int,
        country: String?,
        language: String?,
    ): WebSourceResult2 {
        // The start time is taken before the token check, but the not-linked result carries no
        // elapsed time.
        val started = System.currentTimeMillis()
        val token = AccountService.getAccessToken(cryptoKey)
        if (token.isBlank()) {
            return WebSourceResult2(success = false, source = "relay-search", error = "not linked")
        }
        val body = buildJsonObject {
            put("query", query)
            // Limit is clamped before sending, so 0 becomes 1 and 50 becomes 20.
            put("limit", limit.coerceIn(1, 20))
            if (country != null) put("country", country)
            if (language != null) put("language", language)
        }.toString()
        val resp = searchClient.send(
            HttpRequest.newBuilder(URI.create("$RELAY/search"))
                .timeout(Duration.ofSeconds(20))
                .header("Authorization", "Bearer $token")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.ofString()
        )
        // Any 2xx is accepted here, while the image path requires exactly 200.
        if (resp.statusCode() !in 200..299) {
            return WebSourceResult2(
                success = false, source = "relay-search",
                error = "HTTP ${resp.statusCode()}",
                elapsed = System.currentTimeMillis() - started,
            )
        }
        // A malformed body or a non-object root throws here, because only the status was checked.
        val root = json.parseToJsonElement(resp.body()).jsonObject
        val items = root["results"]?.jsonArray?.map { el ->
            val o = el.jsonObject
            val date = o.str("date")
            // A non-blank date D is prefixed to snippet S as "D — S"; a blank or missing date
            // leaves the snippet unchanged.
            WebSourceItem2(
                title = o.str("title"),
                url = o.str("url"),
                snippet = if (date.isNotBlank()) "$date — ${o.str("snippet")}" else o.str("snippet"),
            )
        } ?: emptyList()
        val answer = (root["answer"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
        val backendSource = (root["source"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
        // answer 는 aiSummary 필드로 매핑한다.
        return WebSourceResult2(
            success = items.isNotEmpty() || answer != null,
            source = if (backendSource != null) "relay-search($backendSource)" else "relay-search",
            items = items,
            aiSummary = answer?.let { "Google answer: $it" },
            elapsed = System.currentTimeMillis() - started,
        )
    }

    /**
     * Missing, JSON null and non-primitive values all read as "".
     */
    private fun JsonObject.str(key: String): String =
        (this[key] as? JsonPrimitive)?.contentOrNull ?: ""

    /**
     * Always uses UTF-8, so non-ASCII queries are percent-encoded as UTF-8 bytes.
     */
    private object UrlEncoder {
        fun encodeQuery(value: String): String =
            URLEncoder.encode(value, Charsets.UTF_8)
    }
}
