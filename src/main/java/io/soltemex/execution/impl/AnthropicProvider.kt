package io.soltemex.execution.impl

import io.soltemex.execution.ErrorCategory
import java.net.ConnectException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.time.Duration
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
 * AnthropicProvider — Anthropic Messages API (`POST {baseUrl}/v1/messages`)
 *
 * system 텍스트는 cache_control 블록 배열로, 대화는 구조화 content block(tool_use / tool_result)으로 보낸다.
 *
 * @property baseUrl API 주소 (기본: https://api.anthropic.com)
 */
class AnthropicProvider(
    private val apiKey: String,
    private val baseUrl: String = DEFAULT_BASE_URL,
    override val defaultModel: String = DEFAULT_MODEL,
    override val defaultMaxTokens: Int = DEFAULT_MAX_TOKENS,
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    private val httpClient: HttpClient = DEFAULT_HTTP_CLIENT,
) : LlmProvider {

    companion object {
        const val DEFAULT_BASE_URL = "https://api.anthropic.com"
        const val DEFAULT_MODEL = "claude-sonnet-4-20250514"
        const val DEFAULT_MAX_TOKENS = 8192
        const val DEFAULT_TIMEOUT_MS = 600_000L
        const val API_VERSION = "2023-06-01"

        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Every instance built without its own client shares this one. It limits only the
         * connection step to 10 seconds, while call sets the timeout for the whole request.
         */
        private val DEFAULT_HTTP_CLIENT: HttpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build()

        /**
         * A missing key or base URL falls back to `ANTHROPIC_API_KEY` / `ANTHROPIC_BASE_URL`, then
         * to the public API.
         */
        fun fromEnv(
            model: String = DEFAULT_MODEL,
            apiKey: String? = null,
            baseUrl: String? = null,
            maxTokens: Int = DEFAULT_MAX_TOKENS,
        ): AnthropicProvider = AnthropicProvider(
            apiKey = apiKey ?: System.getenv("ANTHROPIC_API_KEY") ?: "",
            baseUrl = (baseUrl?.takeIf { it.isNotBlank() } ?: System.getenv("ANTHROPIC_BASE_URL") ?: DEFAULT_BASE_URL)
                .trimEnd('/').removeSuffix("/v1"),
            defaultModel = model,
            defaultMaxTokens = maxTokens,
        )
    }

    override val supportsCacheableSystemPrompt: Boolean = true

    override suspend fun call(request: LlmRequest): LlmResponse {
        // A blank model falls back to defaultModel, and parseResponse also receives this name for
        // usage when the reply names no model.
        val model = request.model.ifBlank { defaultModel }
        // Zero or a negative value means unset, so a request with maxTokens 0 is sent with
        // defaultMaxTokens, which is 8192 unless changed.
        val maxTokens = if (request.maxTokens > 0) request.maxTokens else defaultMaxTokens
        val body = buildJsonObject {
            put("model", JsonPrimitive(model))
            put("max_tokens", JsonPrimitive(maxTokens))
            val system = buildJsonArrayOf(SystemBlocksBuilder(request.systemPrompt, request.systemPromptCacheable, request.systemPromptDynamic))
            // An empty system array is left out rather than sent as an empty list.
            if (system.isNotEmpty()) put("system", system)
            // Conversation history wins over the single prompt; images go with the single prompt.
            if (request.messages != null) putJsonArray("messages", MessagesBuilder(request))
            else putJsonArray("messages", MessagesArrayBuilder(request))
            if (!request.tools.isNullOrEmpty()) {
                putJsonArray("tools", ToolsArrayBuilder(request))
                // tool_choice is sent only together with tools. null, auto and none add nothing,
                // while any and required become type any. Any other string is taken as a tool
                // name, so "search" becomes type tool with name search.
                when (val choice = request.toolChoice) {
                    null, "auto", "none" -> {}
                    "any", "required" -> putJsonObject("tool_choice") { put("type", JsonPrimitive("any")) }
                    else -> putJsonObject("tool_choice") {
                        put("type", JsonPrimitive("tool"))
                        put("name", JsonPrimitive(choice))
                    }
                }
            }
            // The stop param holds newline-separated sequences. Empty lines are dropped and at
            // most four are kept, so "a\n\nb" sends [a, b], and if nothing remains the key is
            // omitted.
            request.params["stop"]?.split('\n')?.filter { it.isNotEmpty() }?.take(4)?.takeIf { it.isNotEmpty() }?.let {
                putJsonArray("stop_sequences", StopSequencesBuilder(it))
            }
            // A value that does not parse as a number is dropped silently instead of failing the
            // call.
            request.params["temperature"]?.toDoubleOrNull()?.let { put("temperature", JsonPrimitive(it)) }
            request.params["top_p"]?.toDoubleOrNull()?.let { put("top_p", JsonPrimitive(it)) }
        }

        // A request's own timeoutMs overrides the instance timeout for this send only.
        val timeout = request.timeoutMs ?: timeoutMs
        val httpRequest = HttpRequest.newBuilder()
            .uri(URI.create("$baseUrl/v1/messages"))
            .header("Content-Type", "application/json")
            .header("x-api-key", apiKey)
            .header("anthropic-version", API_VERSION)
            .timeout(Duration.ofMillis(timeout))
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .build()

        // The blocking send runs on Dispatchers.IO so that the caller's thread is not held while
        // the reply is awaited.
        val response = try {
            withContext(Dispatchers.IO) { httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString()) }
        } catch (e: HttpTimeoutException) {
            throw LlmProviderException(ErrorCategory.TIMEOUT, "REQUEST_TIMEOUT", "Anthropic request timed out after ${timeout}ms")
        } catch (e: ConnectException) {
            // Only a failed connection gets CONNECT_FAILED, and every other non-timeout exception
            // falls to REQUEST_FAILED.
            throw LlmProviderException(ErrorCategory.EXTERNAL_SERVICE_ERROR, "CONNECT_FAILED", "Failed to connect to $baseUrl: ${e.message}")
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic catch, so a cancelled coroutine stays
            // cancelled instead of becoming an IO_ERROR.
            throw e
        } catch (e: Exception) {
            throw LlmProviderException(ErrorCategory.IO_ERROR, "REQUEST_FAILED", "Anthropic request failed: ${e.message}")
        }
        return parseResponse(response, model)
    }

    /**
     * Returns true for any id, because no per-call state is kept here.
     */
    override suspend fun cancel(executionId: String): Boolean = true

    /**
     * Adapts a builder function to buildJsonArray, so the system blocks can be built before
     * deciding whether to add the key.
     */
    private fun buildJsonArrayOf(block: (kotlinx.serialization.json.JsonArrayBuilder) -> Unit): JsonArray =
        kotlinx.serialization.json.buildJsonArray { block(this) }

    private fun parseResponse(response: HttpResponse<String>, model: String): LlmResponse {
        val text = response.body()
        val status = response.statusCode()
        // The body is parsed leniently, so one that is not a JSON object yields null and is
        // handled according to the status below.
        val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
        if (status !in 200..299) {
            // The message prefers error.message from a JSON error body and otherwise uses the
            // first 200 characters of the raw body.
            val message = ((obj?.get("error") as? JsonObject)?.get("message") as? JsonPrimitive)?.contentOrNull ?: text.take(200)
            // 401 and 403 map to PERMISSION_DENIED and 404 maps to RESOURCE_NOT_FOUND, while every
            // other status, 429 included, maps to EXTERNAL_SERVICE_ERROR.
            val category = when (status) {
                401, 403 -> ErrorCategory.PERMISSION_DENIED
                404 -> ErrorCategory.RESOURCE_NOT_FOUND
                else -> ErrorCategory.EXTERNAL_SERVICE_ERROR
            }
            // Only 429 gets its own code, RATE_LIMITED; a 500, for example, becomes HTTP_500.
            throw LlmProviderException(category, if (status == 429) "RATE_LIMITED" else "HTTP_$status", "Anthropic API error ($status): $message")
        }
        // A success status with an unparsable body is still an error and gets the code
        // INVALID_RESPONSE.
        obj ?: throw LlmProviderException(ErrorCategory.EXTERNAL_SERVICE_ERROR, "INVALID_RESPONSE", "Failed to parse Anthropic response")

        // Text blocks are appended into one string in reply order, tool_use blocks are collected
        // separately, and other block types are ignored.
        val content = StringBuilder()
        val toolUseBlocks = mutableListOf<ToolUseBlock>()
        (obj["content"] as? JsonArray).orEmpty().forEach { el ->
            val block = el as? JsonObject ?: return@forEach
            // A tool_use block without an id gets one built from the base-36 nanoTime, and a block
            // without a name is skipped entirely.
            when ((block["type"] as? JsonPrimitive)?.contentOrNull) {
                "text" -> content.append((block["text"] as? JsonPrimitive)?.contentOrNull ?: "")
                "tool_use" -> toolUseBlocks += ToolUseBlock(
                    id = (block["id"] as? JsonPrimitive)?.contentOrNull ?: "toolu_${System.nanoTime().toString(36)}",
                    name = (block["name"] as? JsonPrimitive)?.contentOrNull ?: return@forEach,
                    input = block["input"] as? JsonObject ?: JsonObject(emptyMap()),
                )
            }
        }
        // Usage counts missing from the reply count as 0.
        val usageObj = obj["usage"] as? JsonObject
        fun count(key: String) = (usageObj?.get(key) as? JsonPrimitive)?.intOrNull ?: 0
        // For usage, the model named in the reply wins over the requested one.
        val usedModel = (obj["model"] as? JsonPrimitive)?.contentOrNull ?: model
        val usage = LlmUsage.of(count("input_tokens"), count("output_tokens"), usedModel)
            .copy(cacheReadTokens = count("cache_read_input_tokens"))
        // Every successful reply is recorded under the caller tag anthropic.
        LlmUsageTracker.record(caller = "anthropic", input = usage.promptTokens, output = usage.completionTokens, cache = usage.cacheReadTokens)

        // end_turn or a missing value maps to stop, max_tokens to length and tool_use to
        // tool_calls, and any other value passes through unchanged.
        val finishReason = when (val stop = (obj["stop_reason"] as? JsonPrimitive)?.contentOrNull) {
            "end_turn", null -> "stop"
            "max_tokens" -> "length"
            "tool_use" -> "tool_calls"
            else -> stop
        }
        return LlmResponse(content = content.toString(), finishReason = finishReason, usage = usage, toolUseBlocks = toolUseBlocks)
    }
}
