/*
 * Sends chat requests to an OpenAI-compatible backend and turns its JSON replies into LlmResponse
 * values. Both call and callStreaming go through buildBody and httpRequest. buildBody assembles
 * the model, messages, token limit, sampling, stop, tools and streaming options, then overlays
 * extraBody. httpRequest checks enabled, stamps last activity and attaches auth headers. Replies
 * are read with tolerant JSON lookups: missing fields fall back to defaults, while transport
 * failures, non-2xx statuses and unparseable bodies become LlmProviderException. Every successful
 * call or callStreaming records its usage with the global tracker and the optional recorder;
 * listModels shares only the auth headers and the HTTP client.
 */
package io.soltemex.execution.impl

import io.soltemex.execution.ErrorCategory
import io.soltemex.platform.model.ModelInfo
import java.io.File
import java.net.ConnectException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.time.Duration
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Matches model ids whose major number is 5 or more: "gpt-5.4-nano" and "gpt-10" match, but
 * "gpt-4o" does not, and neither does "gpt-5o", because the digit must be followed by a word
 * boundary, a dot or a hyphen.
 */
val GPT5_PLUS = Regex("^gpt-(?:[5-9]|\\d{2,})(?:\\b|[.-]).*")

/**
 * Process-wide counter that numbers the diagnostic dump files so they sort in call order.
 */
private val cacheDiagSeq = AtomicLong()

/**
 * Same shape as GPT5_PLUS but starts at major version 6.
 */
val GPT6_PLUS = Regex("^gpt-(?:[6-9]|\\d{2,})(?:\\b|[.-]).*")

/** 캐시 진단 (SOLTEMEX_CACHE_DIAG=<dir>). 도구 목록과 프롬프트를 파일로 덤프. */
internal fun cacheDiag(request: LlmRequest, body: JsonObject) {
    // Does nothing unless the variable names a non-blank directory.
    val dir = System.getenv("SOLTEMEX_CACHE_DIAG")?.takeIf { it.isNotBlank() } ?: return
    try {
        val n = cacheDiagSeq.incrementAndGet()
        // Every character outside letters, digits, underscore and hyphen becomes an underscore, so
        // perfTag "plan step" and sequence 1 give the file name "000001_plan_step.txt".
        val tag = (request.perfTag ?: "none").replace(Regex("[^A-Za-z0-9_-]"), "_")
        val f = File(dir, "%06d_%s.txt".format(n, tag))
        // Creates the dump directory on first use.
        f.parentFile.mkdirs()
        f.writeText(
            "=== TOOLS\n${body["tools"] ?: ""}\n" +
                "=== SYSTEM\n${request.systemPrompt ?: ""}\n" +
                "=== CACHEABLE\n${request.systemPromptCacheable ?: ""}\n" +
                "=== DYNAMIC\n${request.systemPromptDynamic ?: ""}\n" +
                "=== USER\n${request.prompt}"
        )
    } catch (e: Exception) {
        // Failures are only printed, so a dump problem never aborts the request being built.
        println("[CACHE-DIAG] failed: ${e.message}")
    }
}

/**
 * OpenAIProvider — OpenAI 호환 Chat Completions API (`POST {baseUrl}/chat/completions`)
 *
 * OpenAI, DeepSeek, DashScope(Qwen), OpenRouter and the account relay all speak this API; they
 * differ only in base URL, key, extra headers and extra body fields.
 *
 * @property apiKey Bearer key; blank when [tokenProvider] supplies the token per call
 * @property tokenProvider per-call bearer token (account relay); wins over [apiKey]
 * @property usageRecorder receives the usage of every finished call
 * @property lastActiveSink receives the time of every call (session last-active stamp)
 * @property enabled false refuses every call (credit mode switched off)
 * @property isPublicLoop the account relay's loop: sends cache markers whenever a stable prompt part is known
 */
class OpenAIProvider(
    private val apiKey: String,
    private val baseUrl: String = DEFAULT_BASE_URL,
    override val defaultModel: String = DEFAULT_MODEL,
    override val defaultMaxTokens: Int = DEFAULT_MAX_TOKENS,
    private val headers: Map<String, String> = emptyMap(),
    private val extraBody: Map<String, JsonElement> = emptyMap(),
    private val tokenProvider: (() -> String)? = null,
    private val usageRecorder: ((LlmUsage) -> Unit)? = null,
    private val lastActiveSink: ((Long) -> Unit)? = null,
    private val enabled: Boolean = true,
    private val isPublicLoop: Boolean = false,
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    private val httpClient: HttpClient = DEFAULT_HTTP_CLIENT,
) : LlmProvider {

    /**
     * Shared by all instances; fromEnv passes no timeout or client, so every provider it builds
     * uses DEFAULT_TIMEOUT_MS and the shared client.
     */
    companion object {
        const val DEFAULT_BASE_URL = "https://api.openai.com/v1"
        const val DEFAULT_MODEL = "gpt-5.4-nano"
        const val DEFAULT_MAX_TOKENS = 4096
        /**
         * Ten minutes per request unless LlmRequest.timeoutMs overrides it; this is separate from
         * the 10-second connect timeout below.
         */
        const val DEFAULT_TIMEOUT_MS = 600_000L

        private val json = Json { ignoreUnknownKeys = true }

        private val DEFAULT_HTTP_CLIENT: HttpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build()

        /**
         * Builds a provider from the given settings; a missing key or base URL falls back to the
         * `OPENAI_API_KEY` / `OPENAI_BASE_URL` environment variables, then to the public API.
         * `extraHeaders` and `bearerProvider` are the other callers' names of `headers` and
         * `tokenProvider`.
         */
        fun fromEnv(
            model: String = DEFAULT_MODEL,
            apiKey: String? = null,
            baseUrl: String? = null,
            headers: Map<String, String> = emptyMap(),
            extraHeaders: Map<String, String> = emptyMap(),
            extraBody: Map<String, JsonElement> = emptyMap(),
            tokenProvider: (() -> String)? = null,
            bearerProvider: (() -> String)? = null,
            usageRecorder: ((LlmUsage) -> Unit)? = null,
            lastActiveSink: ((Long) -> Unit)? = null,
            enabled: Boolean = true,
            isPublicLoop: Boolean = false,
            maxTokens: Int = DEFAULT_MAX_TOKENS,
        ): OpenAIProvider = OpenAIProvider(
            apiKey = apiKey ?: System.getenv("OPENAI_API_KEY") ?: "",
            baseUrl = (baseUrl?.takeIf { it.isNotBlank() } ?: System.getenv("OPENAI_BASE_URL") ?: DEFAULT_BASE_URL).trimEnd('/'),
            defaultModel = model,
            defaultMaxTokens = maxTokens,
            headers = headers + extraHeaders,
            extraBody = extraBody,
            tokenProvider = tokenProvider ?: bearerProvider,
            usageRecorder = usageRecorder,
            lastActiveSink = lastActiveSink,
            enabled = enabled,
            isPublicLoop = isPublicLoop,
        )
    }

    override val supportsStreaming: Boolean = true
    override val supportsCacheableSystemPrompt: Boolean = true

    /**
     * Explicit cache markers (`cache_control`) go out only where the backend honours them:
     * Claude and Qwen models, or the account relay; and only when there is a cacheable part.
     */
    fun usesExplicitCache(request: LlmRequest, model: String): Boolean {
        // A cacheable part exists when either a stable system prompt is set or the prompt carries
        // recorded segments.
        if (request.systemPromptCacheable.isNullOrBlank() && PromptSegments.of(request.prompt) == null) return false
        val m = model.lowercase()
        // The model check is case-insensitive: "anthropic/Claude-x" matches through "claude",
        // "qwen-max" through the prefix, and "vendor/qwen3" through "/qwen".
        return isPublicLoop || m.contains("claude") || m.startsWith("qwen") || m.contains("/qwen")
    }

    /** The prompt's recorded segments as messages (tool markers become tool calls when tools are offered). */
    fun segmentMessages(request: LlmRequest): List<PromptSegments.Msg>? =
        PromptSegments.of(request.prompt)?.messages(withTools = !request.tools.isNullOrEmpty())

    /**
     * Non-streaming path: the whole body is read as a string, and only the first choice is used.
     */
    override suspend fun call(request: LlmRequest): LlmResponse {
        val model = request.model.ifBlank { defaultModel }
        val body = buildBody(request, model, stream = false)
        val response = send(body, request, "chat/completions")
        val text = response.body()
        // Checked before parsing, so an error body that is not JSON still yields an httpError.
        if (response.statusCode() !in 200..299) throw httpError(response.statusCode(), text)
        val obj = parse(text)
        val choice = (obj["choices"] as? JsonArray)?.firstOrNull()?.jsonObject
        val message = choice?.get("message") as? JsonObject
        // A missing or null content, as in a reply that only calls tools, becomes an empty string.
        val content = (message?.get("content") as? JsonPrimitive)?.contentOrNull ?: ""
        // Entries without a function object or a function name are dropped rather than failing the
        // whole reply.
        val toolUseBlocks = (message?.get("tool_calls") as? JsonArray).orEmpty().mapNotNull { el ->
            val tc = el as? JsonObject ?: return@mapNotNull null
            val fn = tc["function"] as? JsonObject ?: return@mapNotNull null
            val name = (fn["name"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
            ToolUseBlock(
                id = (tc["id"] as? JsonPrimitive)?.contentOrNull ?: "call_${System.nanoTime().toString(36)}",
                name = name,
                input = parseArguments(fn["arguments"]),
            )
        }
        // When the backend omits finish_reason, the result is "tool_calls" if any tool call
        // survived, otherwise "stop".
        val finishReason = (choice?.get("finish_reason") as? JsonPrimitive)?.contentOrNull
            ?: if (toolUseBlocks.isNotEmpty()) "tool_calls" else "stop"
        // The model the backend reports is preferred over the requested one for usage accounting.
        val usage = usageOf(obj["usage"] as? JsonObject, (obj["model"] as? JsonPrimitive)?.contentOrNull ?: model)
        record(usage)
        return LlmResponse(content = content, finishReason = finishReason, usage = usage, toolUseBlocks = toolUseBlocks)
    }

    /**
     * Reads the reply as server-sent events line by line; onToken is invoked on the IO dispatcher
     * for each content fragment, in arrival order.
     */
    override suspend fun callStreaming(request: LlmRequest, onToken: (String) -> Unit): LlmResponse {
        val model = request.model.ifBlank { defaultModel }
        val body = buildBody(request, model, stream = true)
        val httpRequest = httpRequest(body, request, "chat/completions")
        val response = try {
            // Sent directly rather than through send, because this path needs a line-stream body
            // handler; transport failures are mapped the same way.
            withContext(Dispatchers.IO) { httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofLines()) }
        } catch (e: Exception) {
            throw transportError(e)
        }
        if (response.statusCode() !in 200..299) {
            // Drains and closes the line stream so the error text can be parsed like a
            // non-streamed body.
            val text = response.body().use { lines -> lines.toList().joinToString("\n") }
            throw httpError(response.statusCode(), text)
        }
        val content = StringBuilder()
        // Tool call fragments are keyed by their stream index; the sorted map keeps calls in index
        // order regardless of arrival.
        val parts = sortedMapOf<Int, ToolCallPart>()
        var finishReason: String? = null
        var usage: LlmUsage? = null
        var usedModel = model
        withContext(Dispatchers.IO) {
            response.body().use { lines ->
                for (line in lines) {
                    // Blank separators and non-data fields such as event names are skipped.
                    if (!line.startsWith("data:")) continue
                    val data = line.removePrefix("data:").trim()
                    // The terminator ends reading even if more lines follow.
                    if (data == "[DONE]") break
                    // A chunk that is not a JSON object is skipped instead of aborting the stream.
                    val chunk = runCatching { json.parseToJsonElement(data).jsonObject }.getOrNull() ?: continue
                    (chunk["model"] as? JsonPrimitive)?.contentOrNull?.let { usedModel = it }
                    (chunk["usage"] as? JsonObject)?.let { usage = usageOf(it, usedModel) }
                    val choice = (chunk["choices"] as? JsonArray)?.firstOrNull() as? JsonObject ?: continue
                    (choice["finish_reason"] as? JsonPrimitive)?.contentOrNull?.let { finishReason = it }
                    val delta = choice["delta"] as? JsonObject ?: continue
                    (delta["content"] as? JsonPrimitive)?.contentOrNull?.let {
                        content.append(it)
                        onToken(it)
                    }
                    (delta["tool_calls"] as? JsonArray)?.forEach { el ->
                        val tc = el as? JsonObject ?: return@forEach
                        // A fragment without an index takes the next free slot, so each such
                        // fragment starts a new tool call.
                        val index = (tc["index"] as? JsonPrimitive)?.intOrNull ?: parts.size
                        // Later fragments for the same index fill in the id and name and append
                        // argument text to the existing part.
                        val part = parts.getOrPut(index) { ToolCallPart() }
                        (tc["id"] as? JsonPrimitive)?.contentOrNull?.let { part.id = it }
                        val fn = tc["function"] as? JsonObject
                        (fn?.get("name") as? JsonPrimitive)?.contentOrNull?.let { part.name = it }
                        (fn?.get("arguments") as? JsonPrimitive)?.contentOrNull?.let { part.args.append(it) }
                    }
                }
            }
        }
        // Argument fragments are parsed only once the stream ends; for example, the fragments
        // "{\"pa" and "th\":1}" join into {"path":1}.
        val toolUseBlocks = parts.values.filter { it.name.isNotBlank() }.map { p ->
            ToolUseBlock(p.id.ifBlank { "call_${System.nanoTime().toString(36)}" }, p.name, parseArguments(JsonPrimitive(p.args.toString())))
        }
        // If no usage chunk arrived, zero tokens are recorded against the last model seen.
        val finalUsage = usage ?: LlmUsage.of(0, 0, usedModel)
        record(finalUsage)
        return LlmResponse(
            content = content.toString(),
            finishReason = finishReason ?: if (toolUseBlocks.isNotEmpty()) "tool_calls" else "stop",
            usage = finalUsage,
            toolUseBlocks = toolUseBlocks,
        )
    }

    /**
     * Unlike the chat calls, this path skips the enabled check and the last-active stamp, and it
     * uses a fixed 15-second timeout.
     */
    override suspend fun listModels(): List<ModelInfo> {
        val request = HttpRequest.newBuilder()
            .uri(URI.create("$baseUrl/models"))
            .timeout(Duration.ofSeconds(15))
            .apply { authHeaders().forEach { (k, v) -> header(k, v) } }
            .GET()
            .build()
        return try {
            val response = withContext(Dispatchers.IO) { httpClient.send(request, HttpResponse.BodyHandlers.ofString()) }
            // Any non-200 status, unreadable body or exception yields an empty list instead of an
            // error.
            if (response.statusCode() != 200) return emptyList()
            (parse(response.body())["data"] as? JsonArray).orEmpty().mapNotNull { el ->
                val id = ((el as? JsonObject)?.get("id") as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
                // Every id is reported under provider "OPENAI" with tier "standard", whichever
                // backend the base URL points to.
                ModelInfo(id = id, name = id, provider = "OPENAI", tier = "standard")
            }.sortedWith(ModelIdComparator())
        } catch (_: Exception) {
            emptyList()
        }
    }

    override suspend fun cancel(executionId: String): Boolean = true

    // =========================================================================
    // Internal
    // =========================================================================

    private fun buildBody(request: LlmRequest, model: String, stream: Boolean): JsonObject {
        // A zero or negative request limit falls back to defaultMaxTokens.
        val maxTokens = if (request.maxTokens > 0) request.maxTokens else defaultMaxTokens
        // gpt-5 and later models get max_completion_tokens; temperature and top_p are dropped even
        // if the request sets them.
        val newFamily = GPT5_PLUS.matches(model)
        val body = buildJsonObject {
            put("model", JsonPrimitive(model))
            putJsonArray("messages", OpenAIMessagesBlock(request, this@OpenAIProvider, model))
            // gpt-5 and later take max_completion_tokens and only their default sampling.
            if (newFamily) {
                put("max_completion_tokens", JsonPrimitive(maxTokens))
            } else {
                put("max_tokens", JsonPrimitive(maxTokens))
                // Params are strings, and a value that does not parse as a number is silently left
                // out.
                request.params["temperature"]?.toDoubleOrNull()?.let { put("temperature", JsonPrimitive(it)) }
                request.params["top_p"]?.toDoubleOrNull()?.let { put("top_p", JsonPrimitive(it)) }
            }
            // The stop param is one newline-separated string, with empty entries removed and at
            // most four kept; "END\n\n###" becomes ["END","###"].
            request.params["stop"]?.split('\n')?.filter { it.isNotEmpty() }?.take(4)?.takeIf { it.isNotEmpty() }?.let {
                putJsonArray("stop", StopSequenceBuilder(it))
            }
            if (!request.tools.isNullOrEmpty()) {
                putJsonArray("tools", OpenAIToolsBlock(request))
                // "any" and "required" both map to "required"; any other string is taken as a tool
                // name and forces that single function.
                when (val choice = request.toolChoice) {
                    null, "auto" -> put("tool_choice", JsonPrimitive("auto"))
                    "any", "required" -> put("tool_choice", JsonPrimitive("required"))
                    "none" -> put("tool_choice", JsonPrimitive("none"))
                    else -> putJsonObject("tool_choice", ToolFunctionBuilder(choice))
                }
            }
            if (stream) {
                put("stream", JsonPrimitive(true))
                // Asks the backend to send usage in a final chunk, which callStreaming reads.
                putJsonObject("stream_options", IncludeUsageBuilder)
            }
            // Applied last, so an extraBody key replaces any field set above, including model or
            // messages.
            extraBody.forEach { (k, v) -> put(k, v) }
        }
        // Runs on every body built and writes files only when the diagnostic directory is
        // configured.
        cacheDiag(request, body)
        return body
    }

    private fun authHeaders(): Map<String, String> {
        // The token provider is invoked on every request, so a rotating token is always current; a
        // blank token sends no Authorization header.
        val token = tokenProvider?.invoke() ?: apiKey
        val auth = if (token.isNotBlank()) mapOf("Authorization" to "Bearer $token") else emptyMap()
        // Custom headers are added after auth, so a configured Authorization header replaces the
        // bearer one.
        return auth + headers
    }

    private fun httpRequest(body: JsonObject, request: LlmRequest, path: String): HttpRequest {
        // Checked before the last-active stamp, so refused calls do not count as activity.
        if (!enabled) {
            throw LlmProviderException(ErrorCategory.PERMISSION_DENIED, "PROVIDER_DISABLED", "LLM provider is disabled ($baseUrl)")
        }
        lastActiveSink?.invoke(System.currentTimeMillis())
        // A per-request timeout overrides the provider default.
        val timeout = request.timeoutMs ?: timeoutMs
        return HttpRequest.newBuilder()
            .uri(URI.create("$baseUrl/$path"))
            .header("Content-Type", "application/json")
            .apply { authHeaders().forEach { (k, v) -> header(k, v) } }
            .timeout(Duration.ofMillis(timeout))
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .build()
    }

    /**
     * The blocking send runs on the IO dispatcher so the calling coroutine's thread is not held.
     */
    private suspend fun send(body: JsonObject, request: LlmRequest, path: String): HttpResponse<String> {
        val httpRequest = httpRequest(body, request, path)
        return try {
            withContext(Dispatchers.IO) { httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString()) }
        } catch (e: Exception) {
            throw transportError(e)
        }
    }

    /**
     * Converts a transport failure into a categorised provider error; a provider error passes
     * through unchanged.
     */
    private fun transportError(e: Exception): LlmProviderException = when (e) {
        is LlmProviderException -> e
        is CancellationException -> throw e
        is HttpTimeoutException -> LlmProviderException(ErrorCategory.TIMEOUT, "REQUEST_TIMEOUT", "OpenAI-compatible request timed out ($baseUrl)")
        is ConnectException -> LlmProviderException(ErrorCategory.EXTERNAL_SERVICE_ERROR, "CONNECT_FAILED", "Failed to connect to $baseUrl: ${e.message}")
        else -> LlmProviderException(ErrorCategory.IO_ERROR, "REQUEST_FAILED", "OpenAI-compatible request failed: ${e.message}")
    }

    /**
     * A 429 reply whose body is {"error":{"message":"slow down"}} gives code RATE_LIMITED,
     * category EXTERNAL_SERVICE_ERROR and message "OpenAI-compatible API error (429): slow down".
     */
    private fun httpError(status: Int, text: String): LlmProviderException {
        val message = runCatching {
            ((parse(text)["error"] as? JsonObject)?.get("message") as? JsonPrimitive)?.contentOrNull
        }.getOrNull() ?: text.take(200)
        val category = when (status) {
            401, 403 -> ErrorCategory.PERMISSION_DENIED
            404 -> ErrorCategory.RESOURCE_NOT_FOUND
            else -> ErrorCategory.EXTERNAL_SERVICE_ERROR
        }
        val code = if (status == 429) "RATE_LIMITED" else "HTTP_$status"
        return LlmProviderException(category, code, "OpenAI-compatible API error ($status): $message")
    }

    /**
     * Both invalid JSON and a non-object top level become INVALID_RESPONSE.
     */
    private fun parse(text: String): JsonObject = try {
        json.parseToJsonElement(text).jsonObject
    } catch (e: Exception) {
        throw LlmProviderException(ErrorCategory.EXTERNAL_SERVICE_ERROR, "INVALID_RESPONSE", "Failed to parse response: ${e.message}")
    }

    /**
     * Arguments usually arrive as a JSON-encoded string: "{\"path\":\"a\"}" gives {"path":"a"},
     * while a blank, malformed or non-object value gives an empty object instead of an error.
     */
    private fun parseArguments(el: JsonElement?): JsonObject = when (el) {
        is JsonObject -> el
        is JsonPrimitive -> el.contentOrNull?.takeIf { it.isNotBlank() }
            ?.let { runCatching { json.parseToJsonElement(it).jsonObject }.getOrNull() } ?: JsonObject(emptyMap())
        else -> JsonObject(emptyMap())
    }

    /**
     * Each missing count is 0; cached prompt tokens come from prompt_tokens_details.cached_tokens.
     */
    private fun usageOf(usage: JsonObject?, model: String): LlmUsage {
        val prompt = (usage?.get("prompt_tokens") as? JsonPrimitive)?.intOrNull ?: 0
        val completion = (usage?.get("completion_tokens") as? JsonPrimitive)?.intOrNull ?: 0
        val cached = ((usage?.get("prompt_tokens_details") as? JsonObject)?.get("cached_tokens") as? JsonPrimitive)?.intOrNull ?: 0
        return LlmUsage.of(prompt, completion, model).copy(cacheReadTokens = cached)
    }

    /**
     * Every usage goes to the global tracker under caller "openai" first, then to the optional
     * per-provider recorder.
     */
    private fun record(usage: LlmUsage) {
        LlmUsageTracker.record(caller = "openai", input = usage.promptTokens, output = usage.completionTokens, cache = usage.cacheReadTokens)
        usageRecorder?.invoke(usage)
    }
}
