/*
 * Talks to the image bank HTTP service to run semantic searches that return Candidate rows,
 * download original and mask PNG bytes by id, and post usage events. Every request is built by
 * newRequestBuilder, which joins the base URL with a path, sets a timeout and adds a service key
 * and a bearer token when they are present. Searches and downloads go through sendWithRetry, but
 * event posting does not. The env-based settings are read once when the object is first used,
 * while tokenProvider can be replaced by callers at any time and is read again on each request.
 * Failures are logged and become empty lists, null or skipped events rather than exceptions.
 */
package io.soltemex.governor.aia

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * soltemex 이미지은행 연결 클라이언트.
 *
 * 이미지은행(/api/imagebank, /imagebank/files)에
 * - 의미 검색, - 원본·마스크 PNG 받기, - 이벤트 기록
 * 을 요청한다.
 */
object ImageBankClient {

    /** 검색 후보 1개. */
    data class Candidate(
        val code: String,
        val labelKo: String,
        val descKo: String,
        val level: Int,
        val family: String,
        val topic: String?,
        val neutrality: Int?,
        val mirrorOk: Boolean?,
        val motifFamily: String?,
        val score: Double,
    )

    private val baseUrl: String =
        (System.getenv("SOLTEMEX_IMAGEBANK_URL") ?: "https://soltemex.ai").trimEnd('/')

    /**
     * A blank key counts as absent, so the X-Imagebank-Key header is left out and recordEvent
     * falls back to needing a user token.
     */
    private val apiKey: String? = System.getenv("SOLTEMEX_IMAGEBANK_KEY")?.takeIf { it.isNotBlank() }

    /** OFF 스위치 — SOLTEMEX_IMAGEBANK_OFF=true 면 검색은 빈 결과, 기록은 생략된다. */
    private val enabled: Boolean = System.getenv("SOLTEMEX_IMAGEBANK_OFF") != "true"

    /**
     * 사용자 토큰 공급처 — 값이 있으면 요청에 Authorization Bearer 헤더로 실린다.
     */
    var tokenProvider: () -> String? = { null }

    /**
     * 일시 장애(IO 예외)에 한해 최대 3번까지 시도하고, 시도 사이에 점점 길게 쉰다.
     * HTTP 에러코드는 재시도 안 함.
     */
    private fun <T> sendWithRetry(block: () -> T): T {
        // Holds the latest IOException so it can be rethrown after the third failure; any other
        // exception escapes block at once with no retry.
        var last: java.io.IOException? = null
        for (attempt in 0 until 3) {
            try {
                return block()
            } catch (e: java.io.IOException) {
                last = e
                // Waits 400, 800 and then 1200 ms; the last wait also follows the final failed
                // attempt, so a call that fails every time spends 2.4 s sleeping before it throws.
                Thread.sleep(400L * (attempt + 1))
            }
        }
        // Reached only after all three attempts threw IOException, so last is non-null here.
        throw last!!
    }

    /**
     * One client is shared by all requests and allows at most 5 s to connect; the NORMAL policy
     * follows redirects except from HTTPS to HTTP.
     */
    private val httpClient: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    private fun newRequestBuilder(path: String): HttpRequest.Builder {
        // Each attempt may take up to 12 s, and this builder is created again for each call, so
        // the token is looked up per request.
        val builder = HttpRequest.newBuilder(URI.create(baseUrl + path))
            .timeout(Duration.ofSeconds(12))
            .header("User-Agent", "soltemex-engine")
        apiKey?.let { builder.header("X-Imagebank-Key", it) }
        // 사용자 토큰(Bearer) — 조회 실패나 빈 값은 조용히 무시한다.
        runCatching { tokenProvider() }.getOrNull()?.takeIf { it.isNotBlank() }?.let {
            builder.header("Authorization", "Bearer $it")
        }
        return builder
    }

    /**
     * 의미 검색. 빈 결과 = OFF/실패/매칭없음.
     */
    fun searchImages(
        text: String,
        limit: Int,
        family: String? = null,
        minNeutrality: Int? = null,
        deckHash: String? = null,
        kind: String = "BG",
        minScore: Double? = null,
    ): List<Candidate> {
        // When the switch is off, no request is sent.
        if (!enabled) return emptyList()
        return try {
            val body = buildJsonObject {
                // The query text is capped at 1500 characters, and null filters are left out of
                // the JSON rather than sent as null.
                put("text", text.take(1500))
                put("limit", limit)
                if (family != null) put("family", family)
                if (minNeutrality != null) put("minNeutrality", minNeutrality)
                if (deckHash != null) put("deckHash", deckHash)
                put("kind", kind)
                if (minScore != null) put("minScore", minScore)
            }.toString()
            val response = sendWithRetry { httpClient.send(
                newRequestBuilder("/api/imagebank/search")
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build(),
                HttpResponse.BodyHandlers.ofString(),
            ) }
            // Error statuses are not retried and give the same empty result as the switch being
            // off.
            if (response.statusCode() != 200) {
                println("[IMAGEBANK] 검색 실패 ${response.statusCode()}")
                return emptyList()
            }
            // A body without an "items" array gives an empty list; a body that is not a JSON
            // object throws and is caught below.
            val items = Json.parseToJsonElement(response.body()).jsonObject["items"]
                ?.jsonArray ?: return emptyList()
            items.mapNotNull { element ->
                val obj = element.jsonObject
                Candidate(
                    code = obj["code"]?.jsonPrimitive?.content ?: return@mapNotNull null,
                    labelKo = obj["labelKo"]?.jsonPrimitive?.contentOrNull ?: "",
                    descKo = obj["descKo"]?.jsonPrimitive?.contentOrNull ?: "",
                    level = obj["level"]?.jsonPrimitive?.intOrNull ?: 0,
                    family = obj["family"]?.jsonPrimitive?.contentOrNull ?: "",
                    topic = obj["topic"]?.jsonPrimitive?.contentOrNull,
                    neutrality = obj["neutrality"]?.jsonPrimitive?.intOrNull,
                    mirrorOk = obj["mirrorOk"]?.jsonPrimitive?.booleanOrNull,
                    motifFamily = obj["motifFamily"]?.jsonPrimitive?.contentOrNull,
                    score = obj["score"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                )
            }
        } catch (e: Exception) {
            // Also catches IOException rethrown after the retries run out, and JSON errors.
            println("[IMAGEBANK] 검색 연결 실패: ${e.message}")
            emptyList()
        }
    }

    /**
     * 원본 PNG 바이트 받기. 200이 아니거나 100바이트 이하이거나 실패하면 null.
     */
    fun fetchOriginal(id: String): ByteArray? {
        return try {
            val response = sendWithRetry { httpClient.send(
                newRequestBuilder("/imagebank/files/$id/original.png").GET().build(),
                HttpResponse.BodyHandlers.ofByteArray(),
            ) }
            // Bodies of 100 bytes or less are rejected even with status 200, e.g. an 80-byte body
            // gives null.
            if (response.statusCode() == 200 && response.body().size > 100) response.body() else null
        } catch (e: Exception) {
            println("[IMAGEBANK] 원본 받기 실패: ${e.message}")
            null
        }
    }

    /**
     * 마스크 PNG 바이트 받기. 200이 아니거나 100바이트 이하이거나 실패하면 null.
     */
    fun fetchMask(id: String): ByteArray? {
        return try {
            val response = sendWithRetry { httpClient.send(
                newRequestBuilder("/imagebank/files/$id/mask.png").GET().build(),
                HttpResponse.BodyHandlers.ofByteArray(),
            ) }
            // Same size and status rule as fetchOriginal.
            if (response.statusCode() == 200 && response.body().size > 100) response.body() else null
        } catch (e: Exception) {
            println("[IMAGEBANK] 마스크 받기 실패: ${e.message}")
            null
        }
    }

    /**
     * 이벤트 기록 — 실패해도 조용히 삼킨다(best-effort).
     */
    fun recordEvent(event: String, code: String?, queryText: String?, level: Int?, deckHash: String?) {
        if (!enabled) return
        // 서비스 키도 사용자 토큰도 없으면 기록 생략.
        if (apiKey == null && runCatching { tokenProvider() }.getOrNull().isNullOrBlank()) return
        try {
            val body = buildJsonObject {
                put("event", event)
                if (code != null) put("code", code)
                // The query text is capped at 400 characters here, not the 1500 used by search.
                if (queryText != null) put("queryText", queryText.take(400))
                if (level != null) put("level", level)
                if (deckHash != null) put("deckHash", deckHash)
            }.toString()
            // This call has no sendWithRetry, so one IO failure drops the event; the response
            // status is never checked and the body is discarded.
            httpClient.send(
                newRequestBuilder("/api/imagebank/events")
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build(),
                HttpResponse.BodyHandlers.discarding(),
            )
        } catch (e: Exception) {
            println("[IMAGEBANK] 기록 실패: ${e.message}")
        }
    }
}
