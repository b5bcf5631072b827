package io.soltemex.governor

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Wikipedia API 로 요약(extract) 추출.
 *
 * 각 entry 는 `lang:title` 들을 `||` 로 묶은 형태 →
 * 요청된 언어와 `en` 을 병렬 fetch 하여 병합.
 * 결과: `[ko:...]\n...\n\n[en:...]\n...` 형식으로 결합.
 *
 * 위키 실패 시 null/부분 결과 반환.
 */
object WikiFetcher {

    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(4))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()
    private val json = Json { ignoreUnknownKeys = true }
    private const val maxExtractLength = 4000
    /** 한 entry 가 이 길이 이상 채워졌으면 en 결과를 기다리지 않음. */
    private const val shortExtractLimit = 2000

    /**
     * @param titles 각 원소는 `"ko:제목||en:Title"` 형태. 앞의 3개만 사용.
     *               각 entry 는 `lang:title` 형식.
     * @return `[label1]\n<extract>\n\n[label2]\n<extract>` (label = `ko.wikipedia: 제목`)
     *         모두 실패 시 빈 문자열.
     */
    suspend fun fetchCombined(titles: List<String>): String = coroutineScope {
        // 각 entry 병렬 fetch.
        val jobs = titles.take(3).map { entry ->
            async(Dispatchers.IO) { runCatching { fetchPairs(entry) }.getOrNull() }
        }
        val results = jobs.awaitAll().filterNotNull()
        // A label repeated across entries is kept once, first occurrence winning. With three
        // distinct results, each is cut to 3000 chars, so about 9000 chars of text in total.
        val unique = results.distinctBy { it.first }
        // 결과가 3개 이상이면 entry 당 3000, 아니면 4000 까지 truncate
        val capPerEntry = if (unique.size >= 3) 3000 else maxExtractLength
        unique.joinToString("\n\n") { (label, text) ->
            "[$label]\n${text.take(capPerEntry)}"
        }
    }

    /**
     * en 은 search 로 병렬 시작, 그 외 언어는 title 로 먼저 시도 → 충분히 길면 en 취소.
     * 부족하면 search fallback 후 en 결과와 결합.
     * "ko:title||en:Title" 형태 지원.
     */
    private suspend fun fetchPairs(entry: String): Pair<String, String>? = coroutineScope {
        // For "ko:Seoul||en:Seoul", each part must have a colon. A part without one yields an
        // empty lang and is dropped.
        val pairs = entry.split("||").mapNotNull {
            val lang = it.substringBefore(':', "").trim().lowercase()
            val title = it.substringAfter(':', "").trim()
            // lang 은 2-3자 [a-z] (2자 ISO 639 또는 3자 ISO 639-3 like kor). 긴 내용 필터.
            if (lang.length !in 2..3 || !lang.all { c -> c in 'a'..'z' } || title.isEmpty()) null
            else lang to title
        }
        // If a language appears twice, toMap keeps the last title given for it.
        val byLang = pairs.toMap()
        if (byLang.isEmpty()) return@coroutineScope null

        // en 병렬 fetch 시작 (나중에 결합 대비, 단 다른 언어 hit 시 cancel)
        val enJob = byLang["en"]?.let { en ->
            async(Dispatchers.IO) { runCatching { fetchBySearch("en", en) }.getOrNull() }
        }
        // Only the first non-English language is fetched; any further ones are ignored.
        val nonEnEntry = byLang.entries.firstOrNull { it.key != "en" }
        if (nonEnEntry == null) return@coroutineScope enJob?.await()

        // 다른 언어 fetch — 충분한 길이 확보되면 en 불필요
        val primary = runCatching { fetchByTitle(nonEnEntry.key, nonEnEntry.value) }.getOrNull()
        // A title hit of at least 2000 chars is enough, so the English request is cancelled. A
        // shorter title hit is kept as is, and search is tried only when the title lookup fails.
        if (primary != null && primary.second.length >= shortExtractLimit) {
            enJob?.cancel()
            return@coroutineScope primary
        }
        // 미달/실패 → en 기다려 결합
        val fallback = primary
            ?: runCatching { fetchBySearch(nonEnEntry.key, nonEnEntry.value) }.getOrNull()
        val enHit = enJob?.await()
        when {
            fallback == null -> enHit
            enHit == null -> fallback
            else -> {
                val combinedLabel = "${fallback.first} + ${enHit.first}"
                // primary 는 2000자로 자르고, en 은 남은 한도(4000 - primary 길이)까지.
                val primary2K = fallback.second.take(shortExtractLimit)
                // The English part gets whatever the 4000-char budget leaves after the other
                // language. For example, a 1500-char primary leaves up to 2500 English chars, so
                // the text stays within 4000 plus the blank-line separator.
                val enRemaining = enHit.second.take(maxExtractLength - primary2K.length)
                combinedLabel to "$primary2K\n\n$enRemaining"
            }
        }
    }

    /** title 로 직접 extract fetch. 없으면 null (호출자가 search 로 fallback). */
    private fun fetchByTitle(lang: String, title: String): Pair<String, String>? {
        val encodedTitle = encodeTitle(title)
        val apiUrl =
            "https://$lang.wikipedia.org/w/api.php" +
                "?action=query&prop=extracts&explaintext=1&redirects=1&format=json" +
                "&titles=$encodedTitle"
        val body = requestJson(apiUrl) ?: return null
        val pages = body["query"]?.jsonObject?.get("pages")?.jsonObject ?: return null
        val page = pages.values.firstOrNull()?.jsonObject ?: return null
        // The API returns a "missing" key when no page matches the title. Returning null lets the
        // caller fall back to search.
        if (page.containsKey("missing")) return null  // title 실패 → null 반환, 호출자가 search 로
        val extract = page["extract"]?.jsonPrimitive?.content?.trim().orEmpty()
            .take(maxExtractLength)
        val pageTitle = page["title"]?.jsonPrimitive?.content ?: title
        return if (extract.isNotBlank()) "$lang.wikipedia: $pageTitle" to extract else null
    }

    /** entry 를 search API 로 fallback. 결과 title 로 extract 한 번 더 fetch. */
    private fun fetchBySearch(lang: String, query: String): Pair<String, String>? {
        val encodedQ = encodeTitle(query)
        val searchUrl =
            "https://$lang.wikipedia.org/w/api.php" +
                "?action=query&list=search&srlimit=1&format=json" +
                "&srsearch=$encodedQ"
        val sbody = requestJson(searchUrl) ?: return null
        val matchTitle = sbody["query"]?.jsonObject?.get("search")
            ?.jsonArray?.firstOrNull()
            ?.jsonObject?.get("title")
            ?.jsonPrimitive?.content
            ?: return null
        val extractUrl =
            "https://$lang.wikipedia.org/w/api.php" +
                "?action=query&prop=extracts&explaintext=1&format=json" +
                "&titles=${encodeTitle(matchTitle)}"
        val ebody = requestJson(extractUrl) ?: return null
        // This second request omits redirects=1, since it uses the exact title returned by search.
        val page = (ebody["query"]?.jsonObject?.get("pages")?.jsonObject ?: return null)
            .values.firstOrNull()?.jsonObject
        val extract = page?.get("extract")?.jsonPrimitive?.content?.trim().orEmpty()
            .take(maxExtractLength)
        return if (extract.isNotBlank()) "$lang.wikipedia: $matchTitle" to extract else null
    }

    /** 공통 HTTP + JSON 파싱 → JsonObject? (비 2xx 응답은 null) */
    private fun requestJson(apiUrl: String): JsonObject? {
        val request = HttpRequest.newBuilder()
            .uri(URI.create(apiUrl))
            .timeout(Duration.ofSeconds(5))
            .header("User-Agent", "soltemex/1.0 (contact@mail.example)")
            .GET()
            .build()
        // Network errors and timeouts throw here. Every caller wraps these fetches in runCatching,
        // so a failure becomes null.
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() !in 200..299) return null
        // A body that is not a JSON object also throws here.
        return json.parseToJsonElement(response.body()).jsonObject
    }

    /**
     * Form encoding turns spaces into '+', which the query string reads back as spaces.
     */
    private fun encodeTitle(t: String): String =
        URLEncoder.encode(t, Charsets.UTF_8)
}
