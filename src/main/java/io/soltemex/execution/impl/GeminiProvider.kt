/*
 * Turns an LlmRequest into a Gemini generateContent body, posts it on the IO dispatcher and turns
 * the reply into an LlmResponse. call works out the model, token limit and system text, and hands
 * the contents, config and tools sections to builder objects. It maps transport errors and non-2xx
 * statuses to LlmProviderException. parseResponse reads the first candidate's parts, records usage
 * and normalises the finish reason. listModels falls back to an empty list on any failure.
 */
package io.soltemex.execution.impl

import io.soltemex.execution.ErrorCategory
import io.soltemex.platform.model.ModelInfo
import java.net.ConnectException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.time.Duration
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * GeminiProvider — Google Gemini API (`POST {baseUrl}/models/{model}:generateContent?key=…`)
 *
 * Gemma 계열처럼 systemInstruction 을 받지 않는 모델은 system 텍스트를 첫 user content 에 넣는다.
 * 도구 호출은 functionCall / functionResponse 로 주고받으며, 응답의 호출 id 는 함수 이름이다
 * (functionResponse 가 이름으로 짝을 맞춘다).
 */
class GeminiProvider(
    private val apiKey: String,
    private val baseUrl: String = DEFAULT_BASE_URL,
    override val defaultModel: String = DEFAULT_MODEL,
    override val defaultMaxTokens: Int = DEFAULT_MAX_TOKENS,
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    private val httpClient: HttpClient = DEFAULT_HTTP_CLIENT,
) : LlmProvider {

    companion object {
        const val DEFAULT_BASE_URL = "https://generativelanguage.googleapis.com/v1beta"
        const val DEFAULT_MODEL = "gemini-2.5-flash"
        const val DEFAULT_MAX_TOKENS = 8192
        const val DEFAULT_TIMEOUT_MS = 600_000L

        private val json = Json { ignoreUnknownKeys = true }

        /**
         * One client is shared by every instance built with defaults. Its 10-second limit covers
         * only opening the connection; each request sets its own overall timeout.
         */
        private val DEFAULT_HTTP_CLIENT: HttpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build()

        fun fromConfig(
            model: String = DEFAULT_MODEL,
            maxTokens: Int = DEFAULT_MAX_TOKENS,
            apiKey: String?,
            baseUrl: String = DEFAULT_BASE_URL,
        ): GeminiProvider = GeminiProvider(
            apiKey = apiKey ?: "",
            baseUrl = baseUrl.trimEnd('/'),
            defaultModel = model,
            defaultMaxTokens = maxTokens,
        )

        /**
         * A missing key or base URL falls back to `GEMINI_API_KEY` / `GEMINI_BASE_URL`, then to
         * the public API.
         */
        fun fromEnv(
            model: String = DEFAULT_MODEL,
            apiKey: String? = null,
            baseUrl: String? = null,
        ): GeminiProvider = fromConfig(
            model = model,
            apiKey = apiKey ?: System.getenv("GEMINI_API_KEY"),
            baseUrl = baseUrl?.takeIf { it.isNotBlank() } ?: System.getenv("GEMINI_BASE_URL") ?: DEFAULT_BASE_URL,
        )
    }

    /** LlmMessage role → Gemini role. */
    fun mapRole(role: String): String = if (role == "assistant") "model" else "user"

    override suspend fun call(request: LlmRequest): LlmResponse {
        // A blank model and a non-positive maxTokens fall back to the provider defaults, e.g.
        // maxTokens 0 becomes 8192 with default settings.
        val model = request.model.ifBlank { defaultModel }
        val maxTokens = if (request.maxTokens > 0) request.maxTokens else defaultMaxTokens
        // The three optional parts are joined in this order with a blank line between, skipping
        // null or blank ones: "A", null, "B" gives "A\n\nB". When all are blank the result is
        // empty, so neither systemInstruction nor the gemma path is used.
        val systemText = listOfNotNull(request.systemPrompt, request.systemPromptCacheable, request.systemPromptDynamic)
            .filter { it.isNotBlank() }
            .joinToString("\n\n")
        // The check is case-sensitive on the resolved model id, so only ids starting with
        // lowercase "gemma" take the in-contents path.
        val systemInContents = systemText.isNotEmpty() && model.startsWith("gemma")
        // This mutable flag is passed by reference into the contents builder, so any write made
        // there is visible through this object.
        val systemPlaced = Ref.BooleanRef()

        val body = buildJsonObject {
            putJsonArray("contents", GeminiContentsBuilder(request, systemInContents, systemPlaced, this@GeminiProvider, systemText))
            if (systemText.isNotEmpty() && !systemInContents) {
                putJsonObject("systemInstruction", GeminiSystemContentBuilder(systemText))
            }
            putJsonObject("generationConfig", GeminiGenerationConfigBuilder(maxTokens, request.copy(model = model), defaultModel))
            if (!request.tools.isNullOrEmpty()) {
                putJsonArray("tools", GeminiToolsContentBuilder(request))
            }
        }

        // A per-request timeout wins over the provider's, whose default is 600,000 ms (ten
        // minutes). It bounds the whole exchange, not just connecting.
        val timeout = request.timeoutMs ?: timeoutMs
        val httpRequest = HttpRequest.newBuilder()
            .uri(URI.create("$baseUrl/models/$model:generateContent?key=${URLEncoder.encode(apiKey, Charsets.UTF_8)}"))
            .header("Content-Type", "application/json")
            .timeout(Duration.ofMillis(timeout))
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .build()

        // The blocking send runs on the IO dispatcher. The catch order matters, because the final
        // catch-all would otherwise absorb timeouts and connection failures.
        val response = try {
            withContext(Dispatchers.IO) { httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString()) }
        } catch (e: HttpTimeoutException) {
            throw LlmProviderException(ErrorCategory.TIMEOUT, "REQUEST_TIMEOUT", "Gemini request timed out after ${timeout}ms")
        } catch (e: ConnectException) {
            throw LlmProviderException(ErrorCategory.EXTERNAL_SERVICE_ERROR, "CONNECT_FAILED", "Failed to connect to $baseUrl: ${e.message}")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw LlmProviderException(ErrorCategory.IO_ERROR, "REQUEST_FAILED", "Gemini request failed: ${e.message}")
        }
        return parseResponse(response, model)
    }

    /**
     * Uses a fixed 15-second timeout. Names lose their "models/" prefix, e.g.
     * "models/gemini-2.5-flash" becomes "gemini-2.5-flash"; entries without a string name are
     * dropped.
     */
    override suspend fun listModels(): List<ModelInfo> {
        val request = HttpRequest.newBuilder()
            .uri(URI.create("$baseUrl/models?key=${URLEncoder.encode(apiKey, Charsets.UTF_8)}"))
            .timeout(Duration.ofSeconds(15))
            .GET()
            .build()
        return try {
            val response = withContext(Dispatchers.IO) { httpClient.send(request, HttpResponse.BodyHandlers.ofString()) }
            if (response.statusCode() != 200) return emptyList()
            (json.parseToJsonElement(response.body()).jsonObject["models"] as? JsonArray).orEmpty().mapNotNull { el ->
                val name = ((el as? JsonObject)?.get("name") as? JsonPrimitive)?.contentOrNull?.removePrefix("models/")
                    ?: return@mapNotNull null
                ModelInfo(id = name, name = name, provider = "GEMINI", tier = "standard")
            }.sortedWith(ModelIdComparator())
        } catch (_: Exception) {
            emptyList()
        }
    }

    override suspend fun cancel(executionId: String): Boolean = true

    private fun parseResponse(response: HttpResponse<String>, model: String): LlmResponse {
        val text = response.body()
        val status = response.statusCode()
        // Parsed before the status check so error replies can supply their message; a non-JSON
        // body gives null.
        val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
        if (status !in 200..299) {
            val message = ((obj?.get("error") as? JsonObject)?.get("message") as? JsonPrimitive)?.contentOrNull ?: text.take(200)
            // 401 and 403 map to PERMISSION_DENIED and 404 to RESOURCE_NOT_FOUND. Everything else,
            // 429 and 5xx included, maps to EXTERNAL_SERVICE_ERROR.
            val category = when (status) {
                401, 403 -> ErrorCategory.PERMISSION_DENIED
                404 -> ErrorCategory.RESOURCE_NOT_FOUND
                else -> ErrorCategory.EXTERNAL_SERVICE_ERROR
            }
            // The code is RATE_LIMITED for 429 and HTTP_ plus the status otherwise, e.g. 503 gives
            // "HTTP_503".
            throw LlmProviderException(category, if (status == 429) "RATE_LIMITED" else "HTTP_$status", "Gemini API error ($status): $message")
        }
        obj ?: throw LlmProviderException(ErrorCategory.EXTERNAL_SERVICE_ERROR, "INVALID_RESPONSE", "Failed to parse Gemini response")

        // Only the first candidate is read. A missing candidate, content or parts list leaves
        // parts empty and the response text empty.
        val candidate = (obj["candidates"] as? JsonArray)?.firstOrNull() as? JsonObject
        val parts = ((candidate?.get("content") as? JsonObject)?.get("parts") as? JsonArray).orEmpty()
        val content = StringBuilder()
        val toolUseBlocks = mutableListOf<ToolUseBlock>()
        // A part may add text, a tool call, or both. Text parts are joined with no separator, and
        // non-object parts are skipped.
        parts.forEach { el ->
            val part = el as? JsonObject ?: return@forEach
            (part["text"] as? JsonPrimitive)?.contentOrNull?.let { content.append(it) }
            (part["functionCall"] as? JsonObject)?.let { fc ->
                val name = (fc["name"] as? JsonPrimitive)?.contentOrNull ?: return@let
                // Calls without a string name are dropped, and a missing args object becomes an
                // empty one.
                toolUseBlocks += ToolUseBlock(name, name, fc["args"] as? JsonObject ?: JsonObject(emptyMap()))
            }
        }
        val usageObj = obj["usageMetadata"] as? JsonObject
        fun count(key: String) = (usageObj?.get(key) as? JsonPrimitive)?.intOrNull ?: 0
        val usage = LlmUsage.of(count("promptTokenCount"), count("candidatesTokenCount"), model)
            .copy(cacheReadTokens = count("cachedContentTokenCount"))
        LlmUsageTracker.record(caller = "gemini", input = usage.promptTokens, output = usage.completionTokens, cache = usage.cacheReadTokens)

        // Any tool call forces "tool_calls" whatever Gemini reports. Otherwise STOP or no reason
        // gives "stop", MAX_TOKENS gives "length", and any other reason is lowercased, e.g.
        // "SAFETY" becomes "safety".
        val finishReason = when {
            toolUseBlocks.isNotEmpty() -> "tool_calls"
            else -> when (val r = (candidate?.get("finishReason") as? JsonPrimitive)?.contentOrNull) {
                "STOP", null -> "stop"
                "MAX_TOKENS" -> "length"
                else -> r.lowercase()
            }
        }
        return LlmResponse(content = content.toString(), finishReason = finishReason, usage = usage, toolUseBlocks = toolUseBlocks)
    }
}
