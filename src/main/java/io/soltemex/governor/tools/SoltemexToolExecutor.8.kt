package io.soltemex.governor.tools

import io.soltemex.websource.WebSourceResult
import kotlinx.serialization.json.content
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.JsonObject

/**
 * soltemex 자체 도구 실행기
 */
class SoltemexToolExecutor(
    /** Web source registry used by web_search */
    private val webSourceRegistry: io.soltemex.websource.WebSourceRegistry? = null,
    /** User ID for per-user workspace resolution */
    private val userId: String? = null,
    /** Session ID for per-session workspace resolution */
    private val sessionId: String? = null
) {

    // ================================================================
    // http_request: 임의 HTTP 호출
    // ================================================================

    private fun executeHttpRequest(input: JsonObject): ToolResult {
        val url = input["url"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'url' parameter required", true)
        val method = (input["method"]?.jsonPrimitive?.contentOrNull ?: "GET").uppercase()
        val body = input["body"]?.jsonPrimitive?.contentOrNull
        val headersJson = input["headers"]?.jsonPrimitive?.contentOrNull
        val timeoutMs = input["timeout_ms"]?.jsonPrimitive?.longOrNull ?: 30000L

        val client = java.net.http.HttpClient.newBuilder()
            .connectTimeout(java.time.Duration.ofSeconds(10))
            .followRedirects(java.net.http.HttpClient.Redirect.NORMAL)
            .build()

        val requestBuilder = java.net.http.HttpRequest.newBuilder()
            .uri(java.net.URI.create(url))
            .timeout(java.time.Duration.ofMillis(timeoutMs))

        // 헤더 파싱
        if (headersJson != null) {
            try {
                val headers = kotlinx.serialization.json.Json.parseToJsonElement(headersJson).jsonObject
                headers.forEach { (k, v) ->
                    requestBuilder.header(k, v.jsonPrimitive.content)
                }
            } catch (_: Exception) { /* ignore malformed headers */ }
        }

        // Content-Type 자동 설정 (body 있을 때)
        if (body != null && method in listOf("POST", "PUT", "PATCH")) {
            requestBuilder.header("Content-Type", "application/json")
        }

        when (method) {
            "GET" -> requestBuilder.GET()
            "POST" -> requestBuilder.POST(java.net.http.HttpRequest.BodyPublishers.ofString(body ?: ""))
            "PUT" -> requestBuilder.PUT(java.net.http.HttpRequest.BodyPublishers.ofString(body ?: ""))
            "DELETE" -> requestBuilder.DELETE()
            "PATCH" -> requestBuilder.method("PATCH", java.net.http.HttpRequest.BodyPublishers.ofString(body ?: ""))
            else -> return ToolResult("Unsupported HTTP method: $method", true)
        }

        return try {
            val response = client.send(requestBuilder.build(), java.net.http.HttpResponse.BodyHandlers.ofString())
            val statusCode = response.statusCode()
            val responseBody = response.body()?.take(60_000) ?: ""
            val contentType = response.headers().firstValue("content-type").orElse("unknown")

            ToolResult("HTTP $statusCode ($contentType)\n$responseBody", statusCode >= 400)
        } catch (e: java.net.http.HttpTimeoutException) {
            ToolResult("HTTP request timed out after ${timeoutMs}ms", true)
        } catch (e: Exception) {
            ToolResult("HTTP request failed: ${e.message}", true)
        }
    }

    // ================================================================
    // web_search: 웹 검색 (soltemex WebSourceRegistry 만 사용)
    // ================================================================

    private suspend fun executeWebSearch(input: JsonObject): ToolResult {
        val query = input["query"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'query' parameter required", true)
        val limit = (input["limit"]?.jsonPrimitive?.intOrNull ?: 10).coerceIn(1, 15)

        // soltemex 검색 중계(WebSourceRegistry) 전용.
        val registry = webSourceRegistry
        if (registry != null && registry.availableSources().isNotEmpty()) {
            try {
                val reqMode = input["mode"]?.jsonPrimitive?.contentOrNull
                val results = if (reqMode == "research") {
                    registry.searchResearch(query, limit)
                } else {
                    registry.searchWithEscalation(query, limit = limit, maxCandidates = 5)
                }
                if (results.isNotEmpty()) {
                    val native = registry.toNativeFormat(results)
                    if (native.success) {
                        val sourceNames = results.map { it.source }.distinct().joinToString(", ")
                        println("[WEB_SEARCH] WebSourceRegistry SUCCESS sources=$sourceNames items=${native.sources.size}")
                        val formatted = formatNativeSearchResult(query, native, sourceNames)
                        // dataCsv 가 있는 결과는 현재 작업공간에 파일로 저장하고, 그 안내 문구를 결과 뒤에 덧붙인다.
                        val fileNote = saveWebSourceDatasets(results)
                        return if (fileNote.isEmpty()) formatted
                        else ToolResult(formatted.output + fileNote)
                    }
                }
                println("[WEB_SEARCH] soltemex 검색 중계 결과 없음")
            } catch (e: Exception) {
                println("[WEB_SEARCH] soltemex 검색 중계 예외: ${e.message}")
            }
        }

        // 실패 시 기억 기반 답변 금지를 모델에 명시.
        return ToolResult(
            "WEB_SEARCH FAILED: the soltemex search relay returned no results for this query. " +
            "No web results are available right now. Tell the user plainly that web search is " +
            "currently unavailable; do not present remembered information as current search results.",
            true
        )
    }

    /**
     * 검색 결과 CSV 데이터셋을 현재 작업공간(세션 폴더)에 파일로 저장.
     * dataCsv 가 있는 결과만 대상. 반환: 모델에 알릴 안내 문자열(없으면 빈 문자열).
     */
    private fun saveWebSourceDatasets(results: List<WebSourceResult>): String {
        val dir = io.soltemex.execution.PathResolver.currentWorkspacePath(userId, sessionId)
            ?: return ""
        val sb = StringBuilder()
        results.flatMap { it.items }.forEach { item ->
            val csv = item.dataCsv ?: return@forEach
            val name = item.dataFileName ?: return@forEach
            try {
                val base = java.io.File(dir.toString()).canonicalFile
                val file = java.io.File(base, name).canonicalFile
                if (file == base || !file.toPath().startsWith(base.toPath())) {
                    println("[WEB_SEARCH] dataset save skipped ($name): file name resolves outside the session folder")
                    return@forEach
                }
                file.writeText(csv.trimEnd() + "\n")
                val rows = (csv.trim().lines().size - 1).coerceAtLeast(0)
                println("[WEB_SEARCH] dataset saved: ${file.absolutePath} ($rows rows)")
                sb.append("\n📁 FULL DATASET SAVED — the CSV rows shown above are only a truncated preview.\n")
                sb.append("    File: $name (current session folder) — $rows rows, columns: ${csv.trim().lines().firstOrNull() ?: ""}\n")
                sb.append("    Use this file directly (e.g. pandas read_csv('$name')). Do NOT retype or reconstruct rows from the preview.\n")
            } catch (e: Exception) {
                println("[WEB_SEARCH] dataset save failed ($name): ${e.message}")
            }
        }
        return sb.toString()
    }

    private fun formatNativeSearchResult(
        query: String,
        result: io.soltemex.execution.impl.NativeSearchResult,
        providerLabel: String = "Gemini Grounding"
    ): ToolResult {
        val sb = StringBuilder()
        sb.appendLine("=== Web Search Results ($providerLabel) ===")
        sb.appendLine("Query: $query")
        sb.appendLine()

        if (result.text.isNotBlank()) {
            sb.appendLine("Summary:")
            sb.appendLine(result.text)
            sb.appendLine()
        }

        if (result.sources.isNotEmpty()) {
            sb.appendLine("Sources:")
            result.sources.forEachIndexed { i, src ->
                sb.appendLine("[${i + 1}] ${src.title}")
                sb.appendLine("    ${src.url}")
                if (src.snippet.isNotBlank()) {
                    sb.appendLine("    ${src.snippet}")
                }
            }
        }

        return ToolResult(sb.toString())
    }

    private fun formatSearchResults(results: List<SearchResult>): ToolResult {
        if (results.isEmpty()) {
            return ToolResult("No search results")
        }

        val formatted = results.mapIndexed { i, r ->
            "[${i + 1}] ${r.title}\n    ${r.url}\n    ${r.snippet}"
        }.joinToString("\n\n")

        return ToolResult("${results.size} search results:\n\n$formatted")
    }
}
