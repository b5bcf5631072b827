/*
 * Wraps an HTTP image catalog service in a stateless singleton: a text search that returns ranked
 * candidates, downloads of original and mask bytes by code, and a fire-and-forget usage event.
 * Configuration is read from the environment once, when the object is first used. Every call
 * builds its request through req, which adds the optional key header and the current bearer token.
 * Search and both downloads run through retry for I/O errors and turn any remaining failure into
 * an empty list or null, so callers never see an exception from them.
 */
package io.soltemex.governor.aia

import java.io.IOException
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
 * ImageBank 카탈로그 클라이언트.
 *
 * 오프라인/실패 시 빈 결과.
 *
 * - 검색: POST /api/imagebank/search
 * - 원본 바이트: GET /api/imagebank/original/{code}
 * - 사용 신호: POST /api/imagebank/events (Bearer 가 있으면 함께 전송)
 *
 * 설정 (환경변수):
 * - SOLTEMEX_IMAGEBANK_URL  (기본 https://catalog.example)
 * - SOLTEMEX_IMAGEBANK_KEY  (dev 헤더)
 * - SOLTEMEX_IMAGEBANK_OFF  ("true" 면 비활성)
 */
object AiaImageBank {

    /**
     * The trailing slash is trimmed because every path below starts with '/', so joining them
     * never yields a double slash.
     */
    private val base = (System.getenv("SOLTEMEX_IMAGEBANK_URL") ?: "https://catalog.example").trimEnd('/')
    private val key = System.getenv("SOLTEMEX_IMAGEBANK_KEY")?.takeIf { it.isNotBlank() }
    /**
     * Only the exact string "true" disables the client; values such as "TRUE" or "1" leave it
     * enabled.
     */
    private val enabled = System.getenv("SOLTEMEX_IMAGEBANK_OFF") != "true"

    /** Bearer 공급처. 비었거나 실패하면 인증 헤더 없이 호출. */
    @Volatile
    var bearer: () -> String? = { null }

    /**
     * The 5-second connect timeout applies to the whole client, while req sets a separate
     * 12-second limit on each request.
     */
    private val http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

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
        val score: Double
    )

    /** 일시적 네트워크 오류(IOException)에 대한 백오프 재시도. 모든 시도 실패 시 마지막 예외 전파. */
    private fun <T> retry(block: () -> T): T {
        // Only IOException is retried; any other exception leaves the loop at once and reaches the
        // caller's catch.
        var last: IOException? = null
        // Three attempts, each followed on failure by a 400, 800 or 1200 ms sleep, so a request
        // that always fails blocks for about 2.4 s plus its timeouts before the last exception is
        // thrown.
        repeat(3) { attempt ->
            try { return block() } catch (e: IOException) {
                last = e; Thread.sleep(400L * (attempt + 1))
            }
        }
        // The loop only gets past repeat when all three attempts failed, and each failure sets
        // last, so it is non-null here.
        throw last!!
    }

    private fun req(path: String): HttpRequest.Builder {
        val b = HttpRequest.newBuilder(URI.create(base + path))
            .timeout(Duration.ofSeconds(12))
            .header("User-Agent", "catalog-engine")
        key?.let { b.header("X-Imagebank-Key", it) }
        // The supplier is called every time a request is built, so each retry attempt picks up a
        // fresh token; if the supplier throws or returns a blank value, no Authorization header is
        // sent.
        runCatching { bearer() }.getOrNull()?.takeIf { it.isNotBlank() }
            ?.let { b.header("Authorization", "Bearer $it") }
        return b
    }

    /**
     * 의미 검색. 실패/오프라인 시 빈 리스트.
     * @param kind "BG"(기본) | "MASK".
     * @param minScore 품질 하한(0..1).
     */
    fun search(
        text: String,
        limit: Int,
        family: String? = null,
        minNeutrality: Int? = null,
        deckHash: String? = null,
        kind: String = "BG",
        minScore: Double? = null
    ): List<Candidate> {
        if (!enabled) return emptyList()
        return try {
            val body = buildJsonObject {
                // Query text is capped at 1500 characters before it is sent.
                put("text", text.take(1500))
                put("limit", limit)
                family?.let { put("family", it) }
                minNeutrality?.let { put("minNeutrality", it) }
                deckHash?.let { put("deckHash", it) }
                put("kind", kind)
                minScore?.let { put("minScore", it) }
            }.toString()
            val res = retry {
                http.send(
                    req("/api/imagebank/search")
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body))
                        .build(),
                    HttpResponse.BodyHandlers.ofString()
                )
            }
            // A non-200 reply is not retried, because retry only reacts to IOException.
            if (res.statusCode() != 200) {
                println("[IMAGEBANK] 검색 실패 ${res.statusCode()}")
                return emptyList()
            }
            // A body with no "items" array yields an empty list, and a body that is not a JSON
            // object throws and is caught below.
            val items = Json.parseToJsonElement(res.body())
                .jsonObject["items"]?.jsonArray ?: return emptyList()
            items.mapNotNull { el ->
                val o = el.jsonObject
                // Items without a code are dropped; other missing or mistyped fields fall back to
                // "", 0 or 0.0, or to null for the optional ones.
                val code = o["code"]?.jsonPrimitive?.content ?: return@mapNotNull null
                Candidate(
                    code = code,
                    labelKo = o["labelKo"]?.jsonPrimitive?.contentOrNull ?: "",
                    descKo = o["descKo"]?.jsonPrimitive?.contentOrNull ?: "",
                    level = o["level"]?.jsonPrimitive?.intOrNull ?: 0,
                    family = o["family"]?.jsonPrimitive?.contentOrNull ?: "",
                    topic = o["topic"]?.jsonPrimitive?.contentOrNull,
                    neutrality = o["neutrality"]?.jsonPrimitive?.intOrNull,
                    mirrorOk = o["mirrorOk"]?.jsonPrimitive?.booleanOrNull,
                    motifFamily = o["motifFamily"]?.jsonPrimitive?.contentOrNull,
                    score = o["score"]?.jsonPrimitive?.doubleOrNull ?: 0.0
                )
            }
        } catch (e: Exception) {
            println("[IMAGEBANK] 검색 연결 실패: ${e.message}")
            emptyList()
        }
    }

    /** 원본 바이트. 실패 시 null. */
    fun original(code: String): ByteArray? = try {
        val res = retry {
            http.send(
                req("/api/imagebank/original/$code").GET().build(),
                HttpResponse.BodyHandlers.ofByteArray()
            )
        }
        // A 200 reply whose body is 100 bytes or shorter is treated as missing and gives null.
        if (res.statusCode() == 200 && res.body().size > 100) res.body() else null
    } catch (e: Exception) {
        println("[IMAGEBANK] 원본 받기 실패: ${e.message}")
        null
    }

    /** 마스크 바이트. 실패 시 null. */
    fun mask(code: String): ByteArray? = try {
        val res = retry {
            http.send(
                req("/api/imagebank/mask/$code").GET().build(),
                HttpResponse.BodyHandlers.ofByteArray()
            )
        }
        // Follows the same rule as original: only a 200 reply with more than 100 bytes counts as a
        // mask.
        if (res.statusCode() == 200 && res.body().size > 100) res.body() else null
    } catch (e: Exception) {
        println("[IMAGEBANK] 마스크 받기 실패: ${e.message}")
        null
    }

    /** 사용 신호 기록. best-effort — 실패는 로그만 남긴다. */
    fun record(event: String, code: String?, queryText: String?, level: Int?, deckHash: String?) {
        if (!enabled) return
        // 키도 Bearer 도 없으면 호출 생략
        if (key == null && runCatching { bearer() }.getOrNull().isNullOrBlank()) return
        try {
            val body = buildJsonObject {
                put("event", event)
                code?.let { put("code", it) }
                // The query text is capped at 400 characters here, tighter than the 1500-character
                // limit used in search.
                queryText?.let { put("queryText", it.take(400)) }
                level?.let { put("level", it) }
                deckHash?.let { put("deckHash", it) }
            }.toString()
            // Sent once without retry, and the response is discarded unread, so a non-200 status
            // goes unnoticed.
            http.send(
                req("/api/imagebank/events")
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build(),
                HttpResponse.BodyHandlers.discarding()
            )
        } catch (e: Exception) {
            println("[IMAGEBANK] 기록 실패: ${e.message}")
        }
    }
}
