/*
 * Calls the OpenAI Responses API with the ChatGPT sign-in token found on disk and reads the
 * streamed reply. Each callStreaming re-reads the token file, builds the body and posts it on the
 * IO dispatcher. It then walks the SSE lines: text deltas are appended and passed to onToken,
 * finished function_call items become ToolUseBlocks, response.completed supplies usage, and a
 * failure event aborts the call. call follows the same path with a no-op consumer, and the
 * companion builds instances only when a token exists.
 */
package io.soltemex.execution.impl

import io.soltemex.execution.ErrorCategory
import io.soltemex.platform.crypto.JdbcMetaStore
import io.soltemex.platform.model.CodexConfig
import java.io.File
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
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * ChatGptOAuthProvider — OpenAI Responses API (`POST {baseUrl}/responses`, SSE) with the ChatGPT
 * sign-in token the Codex CLI keeps in `$CODEX_HOME/auth.json` (default `~/.codex/auth.json`).
 *
 * The base URL comes from `CHATGPT_BASE_URL` (default: the ChatGPT Codex backend).
 */
class ChatGptOAuthProvider(
    override val defaultModel: String = CodexConfig.DEFAULT_MODEL,
    override val defaultMaxTokens: Int = DEFAULT_MAX_TOKENS,
    private val baseUrl: String = resolveBaseUrl(),
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    private val httpClient: HttpClient = DEFAULT_HTTP_CLIENT,
) : LlmProvider {

    companion object {
        const val DEFAULT_BASE_URL = "https://chatgpt.com/backend-api/codex"
        const val DEFAULT_MAX_TOKENS = 8192
        const val DEFAULT_TIMEOUT_MS = 600_000L

        private val json = Json { ignoreUnknownKeys = true }

        private val DEFAULT_HTTP_CLIENT: HttpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build()

        /**
         * This is read on every construction that uses the default. A blank CHATGPT_BASE_URL falls
         * back, and trailing slashes are trimmed so that "/responses" joins with a single slash.
         */
        private fun resolveBaseUrl(): String =
            (System.getenv("CHATGPT_BASE_URL")?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE_URL).trimEnd('/')

        private fun authFile(): File {
            // A blank CODEX_HOME counts as unset, which gives user.home/.codex/auth.json.
            val home = System.getenv("CODEX_HOME")?.takeIf { it.isNotBlank() }
                ?: File(System.getProperty("user.home"), ".codex").path
            return File(home, "auth.json")
        }

        /** (access token, account id) from the Codex CLI sign-in, or null when not signed in. */
        internal fun readTokens(): Pair<String, String?>? = try {
            // Any failure, such as a missing file or bad JSON, makes the whole read null instead
            // of throwing.
            val tokens = json.parseToJsonElement(authFile().readText()).jsonObject["tokens"] as? JsonObject
            // A blank access token counts as not signed in, while the account id may be absent and
            // then stays null.
            val access = (tokens?.get("access_token") as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
            access?.let { it to (tokens["account_id"] as? JsonPrimitive)?.contentOrNull }
        } catch (_: Exception) {
            null
        }

        /** True when a ChatGPT sign-in token is on this machine. */
        fun isAvailable(): Boolean = readTokens() != null

        /** A provider on the stored Codex default model, or null without a sign-in token. */
        fun fromConfig(metaStore: JdbcMetaStore): ChatGptOAuthProvider? {
            // Without a token no provider is built at all, so callers can skip this backend.
            if (!isAvailable()) return null
            // An unreadable store or a missing config falls back to CodexConfig.DEFAULT_MODEL.
            val model = runCatching { metaStore.getCodexConfig()?.defaultModel }.getOrNull() ?: CodexConfig.DEFAULT_MODEL
            return ChatGptOAuthProvider(defaultModel = model)
        }
    }

    override val supportsStreaming: Boolean = true

    /**
     * A non-streaming call takes the same SSE path and simply ignores the tokens.
     */
    override suspend fun call(request: LlmRequest): LlmResponse = callStreaming(request, NoOpStringConsumer)

    override suspend fun callStreaming(request: LlmRequest, onToken: (String) -> Unit): LlmResponse {
        // Tokens are read on every call, so a refreshed auth.json is used without rebuilding the
        // provider. Without one the call fails with PERMISSION_DENIED and NOT_SIGNED_IN.
        val (token, accountId) = readTokens()
            ?: throw LlmProviderException(ErrorCategory.PERMISSION_DENIED, "NOT_SIGNED_IN", "ChatGPT sign-in token not found (${authFile()})")
        val model = request.model.ifBlank { defaultModel }
        // The three system parts are joined by a blank line after blank ones are dropped, so ("A",
        // null, "B") gives "A\n\nB". An empty result leaves instructions out.
        val instructions = listOfNotNull(request.systemPrompt, request.systemPromptCacheable, request.systemPromptDynamic)
            .filter { it.isNotBlank() }
            .joinToString("\n\n")
        val body = buildJsonObject {
            put("model", JsonPrimitive(model))
            if (instructions.isNotEmpty()) put("instructions", JsonPrimitive(instructions))
            putJsonArray("input") {
                // Conversation history, when present, replaces the single-prompt input items.
                if (request.messages != null) MessageItemsBuilder(request)(this) else PromptItemsBuilder(request)(this)
            }
            if (!request.tools.isNullOrEmpty()) {
                putJsonArray("tools", ToolsArrayBlock(request))
                when (val choice = request.toolChoice) {
                    // null becomes auto and any becomes required, while auto, none and required go
                    // as given. Any other string is a tool name, which ToolCallObjectBlock sends
                    // as an object.
                    null, "auto", "none", "any", "required" -> put("tool_choice", JsonPrimitive(if (choice == "any") "required" else choice ?: "auto"))
                    else -> putJsonObject("tool_choice", ToolCallObjectBlock(choice))
                }
            }
            // Streaming is always on because the reply is read only as SSE below, and store false
            // asks the service not to keep the response.
            put("stream", JsonPrimitive(true))
            put("store", JsonPrimitive(false))
        }

        val timeout = request.timeoutMs ?: timeoutMs
        // The account id header is added only when auth.json contained one.
        val httpRequest = HttpRequest.newBuilder()
            .uri(URI.create("$baseUrl/responses"))
            .header("Content-Type", "application/json")
            .header("Accept", "text/event-stream")
            .header("Authorization", "Bearer $token")
            .apply { accountId?.let { header("chatgpt-account-id", it) } }
            .timeout(Duration.ofMillis(timeout))
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .build()

        val response = try {
            // ofLines returns a lazy line stream that is read only after the status check.
            withContext(Dispatchers.IO) { httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofLines()) }
        } catch (e: HttpTimeoutException) {
            throw LlmProviderException(ErrorCategory.TIMEOUT, "REQUEST_TIMEOUT", "ChatGPT request timed out after ${timeout}ms")
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not wrapped as REQUEST_FAILED.
            throw e
        } catch (e: Exception) {
            // Connection failures are not separated out here, so every other exception becomes
            // REQUEST_FAILED.
            throw LlmProviderException(ErrorCategory.EXTERNAL_SERVICE_ERROR, "REQUEST_FAILED", "ChatGPT request failed: ${e.message}")
        }
        if (response.statusCode() !in 200..299) {
            // On an error status the whole stream is read and closed, and its first 200 characters
            // go into the message. 401 and 403 map to PERMISSION_DENIED, and 429 gets the code
            // RATE_LIMITED.
            val text = response.body().use { it.toList().joinToString("\n") }
            throw LlmProviderException(
                if (response.statusCode() in setOf(401, 403)) ErrorCategory.PERMISSION_DENIED else ErrorCategory.EXTERNAL_SERVICE_ERROR,
                if (response.statusCode() == 429) "RATE_LIMITED" else "HTTP_${response.statusCode()}",
                "ChatGPT API error (${response.statusCode()}): ${text.take(200)}",
            )
        }

        val content = StringBuilder()
        val toolUseBlocks = mutableListOf<ToolUseBlock>()
        // Usage stays at zero if the stream ends without a response.completed event.
        var usage = LlmUsage.of(0, 0, model)
        // Iterating the line stream blocks, so it runs on IO, and use closes the stream even when
        // an event throws.
        withContext(Dispatchers.IO) {
            response.body().use { lines ->
                for (line in lines) {
                    // Only lines starting with data: carry events. Event names, comments, blank
                    // separators and payloads that are not a JSON object are all skipped.
                    if (!line.startsWith("data:")) continue
                    val event = runCatching { json.parseToJsonElement(line.removePrefix("data:").trim()).jsonObject }.getOrNull() ?: continue
                    when ((event["type"] as? JsonPrimitive)?.contentOrNull) {
                        "response.output_text.delta" -> (event["delta"] as? JsonPrimitive)?.contentOrNull?.let {
                            content.append(it)
                            onToken(it)
                        }
                        "response.output_item.done" -> {
                            val item = event["item"] as? JsonObject ?: continue
                            // Only finished function_call items become tool calls, and other item
                            // types are ignored.
                            if ((item["type"] as? JsonPrimitive)?.contentOrNull != "function_call") continue
                            // arguments arrives as a JSON string, and text that does not parse to
                            // an object becomes an empty input. A missing call_id gets an id built
                            // from the base-36 nanoTime, and a missing name drops the item.
                            val args = (item["arguments"] as? JsonPrimitive)?.contentOrNull.orEmpty()
                            toolUseBlocks += ToolUseBlock(
                                id = (item["call_id"] as? JsonPrimitive)?.contentOrNull ?: "call_${System.nanoTime().toString(36)}",
                                name = (item["name"] as? JsonPrimitive)?.contentOrNull ?: continue,
                                input = runCatching { json.parseToJsonElement(args).jsonObject }.getOrDefault(JsonObject(emptyMap())),
                            )
                        }
                        "response.completed" -> {
                            // Totals come from response.usage, with cached input read from
                            // input_tokens_details.cached_tokens; missing values count as 0.
                            val u = ((event["response"] as? JsonObject)?.get("usage") as? JsonObject)
                            fun count(o: JsonObject?, key: String) = (o?.get(key) as? JsonPrimitive)?.intOrNull ?: 0
                            usage = LlmUsage.of(count(u, "input_tokens"), count(u, "output_tokens"), model)
                                .copy(cacheReadTokens = count(u?.get("input_tokens_details") as? JsonObject, "cached_tokens"))
                        }
                        "response.failed", "error" -> throw LlmProviderException(
                            ErrorCategory.EXTERNAL_SERVICE_ERROR, "RESPONSE_FAILED", "ChatGPT response failed: ${event.toString().take(200)}",
                        )
                    }
                }
            }
        }
        // Usage is recorded only when the stream ended without a failure event.
        LlmUsageTracker.record(caller = "chatgpt-oauth", input = usage.promptTokens, output = usage.completionTokens, cache = usage.cacheReadTokens)
        // finishReason is tool_calls whenever any function call arrived, and stop otherwise.
        return LlmResponse(
            content = content.toString(),
            finishReason = if (toolUseBlocks.isNotEmpty()) "tool_calls" else "stop",
            usage = usage,
            toolUseBlocks = toolUseBlocks,
        )
    }

    /**
     * Returns true for any id, because no per-call state is kept here.
     */
    override suspend fun cancel(executionId: String): Boolean = true
}
