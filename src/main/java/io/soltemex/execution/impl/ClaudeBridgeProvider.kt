/*
 * Sends LLM requests to a local HTTP bridge service as JSON and turns its JSON or
 * server-sent-event replies into LlmResponse objects. call builds a body from the LlmRequest and
 * posts it to /v1/complete-v2. It maps transport failures to LlmProviderException and hands the
 * reply to parseResponse, which checks the success flag, extracts content, usage and tool-use
 * blocks, logs a computed cost and records usage. callStreaming posts a smaller body to
 * /v1/stream-complete, reads the event stream line by line, and falls back to call when the
 * connection or status fails. Requests carrying images go to an AnthropicProvider instead when
 * ANTHROPIC_API_KEY is set.
 */
package io.soltemex.execution.impl

import io.soltemex.execution.ErrorCategory
import io.soltemex.platform.crypto.JdbcMetaStore
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Constructor defaults come from the companion constants, so an instance built with no arguments
 * targets the loopback bridge URL with a 60-minute request limit and the shared HTTP client.
 */
class ClaudeBridgeProvider(
    override val defaultModel: String = DEFAULT_MODEL,
    override val defaultMaxTokens: Int = DEFAULT_MAX_TOKENS,
    private val bridgeUrl: String = DEFAULT_BRIDGE_URL,
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    private val httpClient: HttpClient = DEFAULT_HTTP_CLIENT
) : LlmProvider {

    companion object {
        const val DEFAULT_MODEL = "sonnet"
        const val DEFAULT_MAX_TOKENS = 4096
        /**
         * Base per-request limit in milliseconds, used when LlmRequest.timeoutMs is null; the HTTP
         * timeout adds 30 000 ms on top of whichever limit applies.
         */
        const val DEFAULT_TIMEOUT_MS = 3_600_000L // 60 minutes
        const val DEFAULT_BRIDGE_URL = "http://127.0.0.1:8237"

        const val SYSTEM_PROMPT = "You are a data processing assistant working in an automated pipeline. " +
            "Your task is to analyze input data and produce output in the exact format requested. " +
            "Always return valid JSON when a JSON format is specified. " +
            "Do not generate XML tool calls or Markdown code fences unless explicitly asked. " +
            "Output only plain text or JSON as requested. " +
            "Respond in the same language as the user message."

        /**
         * One client shared by the health check and every instance that keeps the default; its
         * 5-second limit covers only connecting, while each request sets its own overall timeout.
         */
        private val DEFAULT_HTTP_CLIENT: HttpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build()

        /**
         * Returns true only when GET <bridgeUrl>/v1/health answers status 200 within 3 seconds; a
         * non-200 status, a timeout, a refused connection or a malformed URL all yield false,
         * because every exception is caught.
         */
        fun isAvailable(bridgeUrl: String = DEFAULT_BRIDGE_URL): Boolean {
            return try {
                val request = HttpRequest.newBuilder()
                    .uri(URI.create("$bridgeUrl/v1/health"))
                    .timeout(Duration.ofSeconds(3))
                    .GET()
                    .build()
                val response = DEFAULT_HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString())
                response.statusCode() == 200
            } catch (_: Exception) {
                false
            }
        }

        /**
         * Uses the default timeout and shared client; only model, token limit and URL can be set
         * here.
         */
        fun create(
            model: String = DEFAULT_MODEL,
            maxTokens: Int = DEFAULT_MAX_TOKENS,
            bridgeUrl: String = DEFAULT_BRIDGE_URL
        ): ClaudeBridgeProvider = ClaudeBridgeProvider(
            defaultModel = model,
            defaultMaxTokens = maxTokens,
            bridgeUrl = bridgeUrl
        )

        /**
         * Returns null instead of throwing when the store has no bridge config or its URL is
         * blank, printing a notice in each case; callers must handle the null.
         */
        fun fromMetaStore(
            metaStore: JdbcMetaStore,
            model: String = DEFAULT_MODEL,
            maxTokens: Int = DEFAULT_MAX_TOKENS
        ): ClaudeBridgeProvider? {
            val config = metaStore.getBridgeConfig()
            if (config == null) {
                println("[BRIDGE] BridgeConfig 부재 — Settings UI 안 등록 의무")
                return null
            }
            if (config.url.isBlank()) {
                println("[BRIDGE] BridgeConfig.url 부재 — 등록 의무")
                return null
            }
            return ClaudeBridgeProvider(
                defaultModel = model,
                defaultMaxTokens = maxTokens,
                bridgeUrl = config.url
            )
        }
    }

    // Vision fallback: used for requests with images, calls the Anthropic API directly
    private val visionFallback: AnthropicProvider? = System.getenv("ANTHROPIC_API_KEY")
        ?.takeIf { it.isNotBlank() }
        ?.let { AnthropicProvider.fromEnv(apiKey = it) }

    override val supportsStreaming: Boolean = true

    /**
     * Three routes: images with a fallback provider go to that provider, everything else goes to
     * the bridge's /v1/complete-v2 endpoint, and transport errors become LlmProviderException with
     * a BRIDGE_* code.
     */
    override suspend fun call(request: LlmRequest): LlmResponse {
        // When images are present, fall back to Anthropic API
        if (request.images.isNotEmpty() && visionFallback != null) {
            println("[BRIDGE] Images detected (${request.images.size}) — falling back to Anthropic API")
            // Picks a fallback model by substring of the raw request.model, checking "opus" before
            // "haiku"; a blank or unmatched name, such as "gpt", lands on the Sonnet model.
            val fallbackModel = when {
                request.model.contains("opus", ignoreCase = true)    -> "claude-opus-4-20250514"
                request.model.contains("haiku", ignoreCase = true)   -> "claude-haiku-4-5-20241022"
                else -> "claude-sonnet-4-20250514"
            }
            return visionFallback.call(request.copy(model = fallbackModel))
        }
        // Without a fallback the images are only reported here; the body built below has no image
        // field, so they are not sent to the bridge.
        if (request.images.isNotEmpty() && visionFallback == null) {
            println("[BRIDGE] ⚠ Images detected but no ANTHROPIC_API_KEY for vision fallback")
        }

        // A blank model falls back to defaultModel, and a maxTokens of zero or below falls back to
        // defaultMaxTokens; for example, maxTokens = 0 sends 4096 with the defaults.
        val model = request.model.ifBlank { defaultModel }
        val maxTokens = if (request.maxTokens > 0) request.maxTokens else defaultMaxTokens
        val timeout = request.timeoutMs ?: timeoutMs
        // An absent "effort" means "low".
        val effort = request.params["effort"] ?: "low"

        // The bridge receives only a short family name, so "claude-opus-x" is sent as "opus".
        val claudeModel = mapToClaudeModel(model)
        val effectiveSystemPrompt = request.systemPrompt

        val body = buildJsonObject {
            put("prompt", request.prompt)
            // A null system prompt is written as JSON null rather than omitted.
            put("systemPrompt", effectiveSystemPrompt)
            // Dynamic tail: only sent when present and not blank
            if (!request.systemPromptDynamic.isNullOrBlank()) {
                put("systemPromptDynamic", request.systemPromptDynamic)
            }
            put("model", claudeModel)
            put("maxTokens", maxTokens)
            put("effort", effort)
            // The limit is sent in the body as well as applied to the HTTP call below, so the
            // bridge can enforce it on its side.
            put("timeoutMs", timeout)
            // Optional Agent Loop max step override
            request.maxAgentSteps?.let { put("maxAgentSteps", it) }

            // Tool Use specs
            if (!request.tools.isNullOrEmpty()) {
                // An empty or null tools list omits the key entirely, while each tool is sent with
                // its schema under the snake_case key "input_schema".
                putJsonArray("tools") {
                    for (tool in request.tools) {
                        addJsonObject {
                            put("name", tool.name)
                            put("description", tool.description)
                            put("input_schema", tool.inputSchema)
                        }
                    }
                }
            }

            // Multi-turn messages
            if (request.messages != null) {
                // Only a null messages list is omitted; an empty list is still sent as an empty
                // array.
                putJsonArray("messages") {
                    for (msg in request.messages) {
                        addJsonObject {
                            put("role", msg.role)
                            // Optional message fields appear only when set, and toolResultIsError
                            // is written only when true, so a false flag and a missing one look
                            // the same to the bridge.
                            if (msg.content != null) put("content", msg.content)
                            if (msg.toolResultId != null) put("toolResultId", msg.toolResultId)
                            if (msg.toolResultContent != null) put("toolResultContent", msg.toolResultContent)
                            if (msg.toolResultIsError) put("toolResultIsError", true)
                            if (!msg.toolUseBlocks.isNullOrEmpty()) {
                                putJsonArray("toolUseBlocks") {
                                    for (block in msg.toolUseBlocks) {
                                        addJsonObject {
                                            put("id", block.id)
                                            put("name", block.name)
                                            put("input", block.input)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The HTTP timeout is the limit plus 30 seconds; with the default, 3 600 000 + 30 000 = 3
        // 630 000 ms, so the bridge's own limit is reached before the client's.
        val httpRequest = HttpRequest.newBuilder()
            .uri(URI.create("$bridgeUrl/v1/complete-v2"))
            .header("Content-Type", "application/json")
            .timeout(Duration.ofMillis(timeout + 30_000))
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .build()

        // The blocking send runs on the IO dispatcher so the calling coroutine's thread is not
        // held for up to an hour.
        val httpResponse = try {
            withContext(Dispatchers.IO) {
                httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString())
            }
        } catch (e: HttpTimeoutException) {
            throw LlmProviderException(
                ErrorCategory.TIMEOUT, "BRIDGE_TIMEOUT",
                "Claude Bridge request timed out after ${timeout}ms"
            )
        } catch (e: ConnectException) {
            throw LlmProviderException(
                ErrorCategory.EXTERNAL_SERVICE_ERROR, "BRIDGE_NOT_RUNNING",
                "Claude Bridge not running at $bridgeUrl. Start: bash claude-bridge/start-bridge.sh"
            )
        } catch (e: Exception) {
            throw LlmProviderException(
                ErrorCategory.IO_ERROR, "BRIDGE_ERROR",
                "Claude Bridge request failed: ${e.message}"
            )
        }

        // The raw request.model is passed on, not the defaulted one; parseResponse falls back to
        // defaultModel only when it is null.
        return parseResponse(httpResponse, request.model, request.perfTag)
    }

    /**
     * This path sends only prompt, system prompts, model, limits and effort; tools, messages,
     * maxAgentSteps and images are not included in the streaming body.
     */
    override suspend fun callStreaming(request: LlmRequest, onToken: (String) -> Unit): LlmResponse {
        val model = request.model.ifBlank { defaultModel }
        val maxTokens = if (request.maxTokens > 0) request.maxTokens else defaultMaxTokens
        val timeout = request.timeoutMs ?: timeoutMs
        val claudeModel = mapToClaudeModel(model)
        val effectiveSystemPrompt = request.systemPrompt

        val body = buildJsonObject {
            put("prompt", request.prompt)
            put("systemPrompt", effectiveSystemPrompt)
            // Dynamic tail: only sent when present and not blank
            if (!request.systemPromptDynamic.isNullOrBlank()) {
                put("systemPromptDynamic", request.systemPromptDynamic)
            }
            put("model", claudeModel)
            put("maxTokens", maxTokens)
            val effort = request.params["effort"] ?: "low"
            put("effort", effort)
            put("timeoutMs", timeout)
        }

        val httpRequest = HttpRequest.newBuilder()
            .uri(URI.create("$bridgeUrl/v1/stream-complete"))
            .header("Content-Type", "application/json")
            .timeout(Duration.ofMillis(timeout + 30_000))
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .build()

        val httpResponse = try {
            withContext(Dispatchers.IO) {
                // The body is taken as an InputStream so tokens can be read as they arrive instead
                // of after the whole reply.
                httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofInputStream())
            }
        } catch (e: Exception) {
            // Bridge 미가동 등 — 일반 call로 폴백
            return call(request)
        }

        if (httpResponse.statusCode() !in 200..299) {
            // The unread stream is closed before the fallback so the connection is released.
            httpResponse.body().close()
            return call(request)
        }

        val fullContent = StringBuilder()
        var finalResponse: LlmResponse? = null

        // The event name persists across lines until the next "event:" line, and data lines are
        // interpreted under the most recent one; data seen before any event line has an empty name
        // and is ignored.
        withContext(Dispatchers.IO) {
            val reader = BufferedReader(InputStreamReader(httpResponse.body()))
            var currentEvent = ""
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                val l = line ?: continue
                if (l.startsWith("event:")) {
                    // "event:" is 6 characters, so "event: token" yields "token" after trimming.
                    currentEvent = l.substring(6).trim()
                    continue
                }
                if (l.startsWith("data:")) {
                    val data = l.substring(5).trim()
                    if (data.isEmpty()) continue
                    try {
                        val json = Json.parseToJsonElement(data).jsonObject
                        when (currentEvent) {
                            "token" -> {
                                // Each non-empty "token" text is both appended to the running
                                // buffer and passed to onToken in arrival order.
                                val text = json["text"]?.jsonPrimitive?.contentOrNull ?: ""
                                if (text.isNotEmpty()) {
                                    fullContent.append(text)
                                    onToken(text)
                                }
                            }
                            "done" -> {
                                // "done" carries its details under "data"; missing usage counts
                                // become 0 and a missing finishReason becomes "stop", while
                                // content is the text accumulated so far.
                                val doneData = json["data"]?.jsonObject
                                if (doneData != null) {
                                    val usage = doneData["usage"]?.jsonObject
                                    val inputTokens = usage?.get("inputTokens")?.jsonPrimitive?.intOrNull ?: 0
                                    val outputTokens = usage?.get("outputTokens")?.jsonPrimitive?.intOrNull ?: 0
                                    val content = fullContent.toString()
                                    val finishReason = doneData["finishReason"]?.jsonPrimitive?.contentOrNull ?: "stop"
                                    finalResponse = LlmResponse(
                                        content = content,
                                        finishReason = finishReason,
                                        usage = LlmUsage.of(inputTokens, outputTokens, request.model)
                                    )
                                }
                            }
                            "error" -> {
                                val msg = json["message"]?.jsonPrimitive?.contentOrNull ?: "Stream error"
                                // This exception is not a SerializationException, so it leaves the
                                // loop and aborts the whole streaming call.
                                throw LlmProviderException(
                                    ErrorCategory.EXTERNAL_SERVICE_ERROR,
                                    "BRIDGE_STREAM_ERROR", msg
                                )
                            }
                        }
                    } catch (_: SerializationException) {
                        // JSON parse failure — skip this SSE event
                        continue
                    }
                }
            }
            reader.close()
        }

        // If the stream ends without a usable "done" event, the accumulated text is returned with
        // "stop" and zero token counts.
        return finalResponse ?: LlmResponse(
            content = fullContent.toString(),
            finishReason = "stop",
            usage = LlmUsage.of(0, 0, request.model)
        )
    }

    override suspend fun cancel(executionId: String): Boolean = true

    /**
     * The HTTP status is not checked here; the outcome depends entirely on the JSON "success"
     * flag, so a non-2xx reply with a well-formed error body is still mapped through the error
     * branch.
     */
    private fun parseResponse(response: HttpResponse<String>, requestModel: String? = null, perfTag: String? = null): LlmResponse {
        val body = response.body()

        val json = try {
            Json.parseToJsonElement(body.trim()).jsonObject
        } catch (e: Exception) {
            // Only the first 200 characters of the bad body go into the message to keep it short.
            throw LlmProviderException(
                ErrorCategory.EXTERNAL_SERVICE_ERROR, "INVALID_BRIDGE_RESPONSE",
                "Claude Bridge returned invalid JSON: ${body.take(200)}"
            )
        }

        // A missing or non-boolean "success" counts as failure.
        val success = json["success"]?.jsonPrimitive?.booleanOrNull ?: false

        if (!success) {
            val error = json["error"]?.jsonObject
            val code = error?.get("code")?.jsonPrimitive?.contentOrNull ?: "UNKNOWN"
            val message = error?.get("message")?.jsonPrimitive?.contentOrNull ?: "Unknown bridge error"

            // Bridge codes become the exception code with a "BRIDGE_" prefix, so "TIMEOUT" gives
            // BRIDGE_TIMEOUT in the TIMEOUT category, and any unlisted code falls under
            // EXTERNAL_SERVICE_ERROR.
            val exCategory = when (code) {
                "TIMEOUT" -> ErrorCategory.TIMEOUT
                "AUTH_REQUIRED" -> ErrorCategory.PERMISSION_DENIED
                else -> ErrorCategory.EXTERNAL_SERVICE_ERROR
            }
            throw LlmProviderException(exCategory, "BRIDGE_$code", "Claude Bridge error: $message")
        }

        val data = json["data"]?.jsonObject
            ?: throw LlmProviderException(
                ErrorCategory.EXTERNAL_SERVICE_ERROR, "MISSING_DATA",
                "Claude Bridge response missing 'data' field"
            )

        // A success reply without "content" yields an empty string, not an error; only a missing
        // "data" object is treated as fatal.
        val content = data["content"]?.jsonPrimitive?.contentOrNull ?: ""
        val finishReason = data["finishReason"]?.jsonPrimitive?.contentOrNull ?: "stop"

        val usage = data["usage"]?.jsonObject
        val inputTokens = usage?.get("inputTokens")?.jsonPrimitive?.intOrNull ?: 0
        val outputTokens = usage?.get("outputTokens")?.jsonPrimitive?.intOrNull ?: 0
        val cacheReadTokens = usage?.get("cacheReadTokens")?.jsonPrimitive?.intOrNull ?: 0
        val cacheCreationTokens = usage?.get("cacheCreationTokens")?.jsonPrimitive?.intOrNull ?: 0

        // Parse tool_use blocks from Bridge response
        val toolUseBlocks = data["toolUseBlocks"]?.jsonArray?.map { block ->
            val obj = block.jsonObject
            ToolUseBlock(
                id = obj["id"]?.jsonPrimitive?.content ?: "",
                name = obj["name"]?.jsonPrimitive?.content ?: "",
                input = obj["input"]?.jsonObject ?: JsonObject(emptyMap())
            )
        } ?: emptyList()

        // costUsd is only logged for comparison; the tracker below is given the locally computed
        // cost.
        val costUsd = data["costUsd"]?.jsonPrimitive?.doubleOrNull ?: 0.0
        val durationMs = data["durationMs"]?.jsonPrimitive?.longOrNull ?: 0L
        val durationApiMs = data["durationApiMs"]?.jsonPrimitive?.longOrNull ?: 0L
        // A missing turn count is logged as 1, not 0.
        val numTurns = data["numTurns"]?.jsonPrimitive?.intOrNull ?: 1

        // Real cost: computed from per-1M-token prices, separate from the SDK's costUsd
        val effectiveModel = (requestModel ?: defaultModel).lowercase()
        // Pricing is chosen from the lowercased model name, e.g. "Claude-Opus" matches the Opus
        // rates.
        val realCostUsd = computeRealCost(effectiveModel, inputTokens, outputTokens, cacheReadTokens, cacheCreationTokens)

        println("[PERF-LLM] claude-bridge | cost=\$${String.format("%.4f", realCostUsd)} (sdk=\$${String.format("%.4f", costUsd)}) | in=$inputTokens out=$outputTokens cache_read=$cacheReadTokens cache_create=$cacheCreationTokens | duration=${durationMs}ms (api=${durationApiMs}ms) | turns=$numTurns | response=${content.length} chars${if (toolUseBlocks.isNotEmpty()) " | tools=${toolUseBlocks.map { it.name }}" else ""}${perfTag?.let { " | tag=$it" } ?: ""}")

        // LLM Usage 기록 (Bridge / real cost)
        LlmUsageTracker.record(
            caller = "bridge",
            input = inputTokens,
            output = outputTokens,
            cache = cacheReadTokens + cacheCreationTokens,
            cost = realCostUsd,  // real cost 사용
            durationMs = durationMs
        )

        return LlmResponse(
            content = content,
            finishReason = finishReason,
            usage = LlmUsage.of(inputTokens, outputTokens, requestModel ?: defaultModel),
            toolUseBlocks = toolUseBlocks
        )
    }

    /**
     * Each token count is multiplied by its per-million price and the sum divided by 1 000 000;
     * for Sonnet, 1 000 input and 500 output tokens give (1 000 × 3.0 + 500 × 15.0) / 1 000 000 =
     * 0.0105.
     */
    private fun computeRealCost(
        model: String,
        inputTokens: Int,
        outputTokens: Int,
        cacheReadTokens: Int,
        cacheCreationTokens: Int
    ): Double {
        // The data class is destructured by position, so the four TokenPrice arguments must stay
        // in input, output, cache-read, cache-creation order.
        val (inputPrice, outputPrice, cacheReadPrice, cacheCreationPrice) = when {
            // "opus" is tested before "haiku" and "sonnet", and unmatched names take the Sonnet
            // rates; with Opus, 2 000 cache-read tokens alone cost 2 000 × 1.5 / 1 000 000 =
            // 0.003.
            model.contains("opus") -> TokenPrice(15.0, 75.0, 1.5, 18.75)
            model.contains("haiku") -> TokenPrice(1.0, 5.0, 0.1, 1.25)
            model.contains("sonnet") -> TokenPrice(3.0, 15.0, 0.3, 3.75)
            // fallback: Sonnet 단가
            else -> TokenPrice(3.0, 15.0, 0.3, 3.75)
        }
        return (inputTokens * inputPrice + outputTokens * outputPrice +
            cacheReadTokens * cacheReadPrice + cacheCreationTokens * cacheCreationPrice) / 1_000_000.0
    }

    /** Prices per 1M tokens: input/output/cacheRead/cacheCreate. */
    private data class TokenPrice(
        val inputPrice: Double,
        val outputPrice: Double,
        val cacheReadPrice: Double,
        val cacheCreationPrice: Double
    )

    /**
     * Case-insensitive and first match wins, so a name containing both "opus" and "sonnet" maps to
     * "opus", and an unrecognised name maps to "sonnet".
     */
    private fun mapToClaudeModel(model: String): String {
        return when {
            model.contains("opus", ignoreCase = true) -> "opus"
            model.contains("sonnet", ignoreCase = true) -> "sonnet"
            model.contains("haiku", ignoreCase = true) -> "haiku"
            else -> "sonnet"
        }
    }
}
