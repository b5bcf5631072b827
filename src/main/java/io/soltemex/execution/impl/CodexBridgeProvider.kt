/*
 * Uses one long-lived Codex app-server child process as an LLM provider. ensureRunning starts it
 * under processLock, spawns a daemon thread that feeds each stdout line to ReaderLoopLine, and
 * sends initialize. request writes id-tagged lines and waits on a CompletableDeferred kept in
 * pendingRequests. callStreaming holds turnLock, starts a fresh thread, registers handlers
 * filtered by thread, starts a turn with everything flattened into one text, and waits for
 * turn/completed and then briefly for usage. Handlers are removed in finally, so none outlive
 * their turn.
 */
package io.soltemex.execution.impl

import io.soltemex.execution.ErrorCategory
import io.soltemex.platform.crypto.JdbcMetaStore
import io.soltemex.platform.model.CodexConfig
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * CodexBridgeProvider — drives the Codex CLI's app-server (`codex app-server`) over stdin/stdout:
 * one JSON object a line, requests `{id, method, params}`, responses `{id, result|error}` and
 * notifications `{method, params}`.
 *
 * A call starts a thread on the model and one turn with the prompt; the reply is the streamed
 * `item/agentMessage/delta` text up to `turn/completed`, with the usage of
 * `thread/tokenUsage/updated`.
 */
class CodexBridgeProvider(
    override val defaultModel: String = CodexConfig.DEFAULT_MODEL,
    override val defaultMaxTokens: Int = DEFAULT_MAX_TOKENS,
    private val binaryPath: String = "codex",
    private val workingDirectory: String = System.getProperty("user.home"),
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
) : LlmProvider {

    companion object {
        const val DEFAULT_MAX_TOKENS = 8192
        const val DEFAULT_TIMEOUT_MS = 600_000L

        /** The stored Codex config's app-server, or null unless that config is active. */
        fun fromConfig(metaStore: JdbcMetaStore): CodexBridgeProvider? {
            // A store read failure, a missing config or an inactive config all yield null.
            val config = runCatching { metaStore.getCodexConfig() }.getOrNull() ?: return null
            if (!config.active) return null
            return CodexBridgeProvider(
                defaultModel = config.defaultModel,
                binaryPath = config.binaryPath,
                workingDirectory = config.workingDirectory,
            )
        }
    }

    internal val jsonParser: Json = Json { ignoreUnknownKeys = true }
    /**
     * Holds requests awaiting an answer by id. request adds each entry before writing, and the
     * reader thread fails all remaining ones when stdout ends.
     */
    internal val pendingRequests: MutableMap<Int, CompletableDeferred<JsonObject>> = ConcurrentHashMap()
    /**
     * Maps a notification method to its handlers. The copy-on-write lists let a turn remove its
     * handlers while another thread is iterating them.
     */
    internal val notificationHandlers: MutableMap<String, MutableList<(JsonObject) -> Unit>> = ConcurrentHashMap()

    /**
     * The counter is never reset, so ids stay unique across app-server restarts.
     */
    private val nextId = AtomicInteger(1)
    /**
     * processLock guards starting the process, while turnLock lets only one turn run at a time so
     * that concurrent calls queue.
     */
    private val processLock = Mutex()
    private val turnLock = Mutex()
    /**
     * The field is volatile so that request, on any thread, sees the process set by ensureRunning.
     */
    @Volatile private var process: Process? = null

    override suspend fun call(request: LlmRequest): LlmResponse = callStreaming(request, NoOpStringConsumer)

    override val supportsStreaming: Boolean = true

    /**
     * Each call holds turnLock for its whole turn, including the wait for completion.
     */
    override suspend fun callStreaming(request: LlmRequest, onToken: (String) -> Unit): LlmResponse = turnLock.withLock {
        ensureRunning()
        val model = request.model.ifBlank { defaultModel }
        val timeout = request.timeoutMs ?: timeoutMs

        // Every call starts a new thread, so no conversation state is kept in the app-server
        // between calls.
        val thread = request("thread/start", buildJsonObject {
            put("model", JsonPrimitive(model))
            put("cwd", JsonPrimitive(workingDirectory))
        })
        // The id is taken from result.thread.id, or else from result.threadId; if neither is
        // present the call fails with CODEX_PROTOCOL.
        val threadId = ((thread["thread"] as? JsonObject)?.get("id") as? JsonPrimitive)?.contentOrNull
            ?: (thread["threadId"] as? JsonPrimitive)?.contentOrNull
            ?: throw LlmProviderException(ErrorCategory.EXTERNAL_SERVICE_ERROR, "CODEX_PROTOCOL", "thread/start gave no thread id")

        val content = StringBuilder()
        val turnCompleted = CompletableDeferred<JsonObject>()
        val tokenUsage = CompletableDeferred<JsonObject?>()
        // usageReceived is shared by the usage and completed handlers, and tokenUsage is awaited
        // after completion.
        val usageReceived = Ref.BooleanRef()
        // forThread wraps each handler so that notifications naming another thread are ignored.
        val handlers = mapOf<String, (JsonObject) -> Unit>(
            "item/agentMessage/delta" to forThread(threadId, DeltaHandler(content, onToken)),
            "thread/tokenUsage/updated" to forThread(threadId, UsageHandler(usageReceived, tokenUsage)),
            "turn/completed" to forThread(threadId, CompletedHandler(turnCompleted, usageReceived, tokenUsage)),
        )
        // Handlers are registered before turn/start so that deltas arriving right after it are not
        // missed.
        handlers.forEach { (method, h) -> notificationHandlers.getOrPut(method) { CopyOnWriteArrayList() }.add(h) }
        try {
            request("turn/start", buildJsonObject {
                put("threadId", JsonPrimitive(threadId))
                putJsonArray("input") {
                    addJsonObject {
                        put("type", JsonPrimitive("text"))
                        put("text", JsonPrimitive(promptText(request)))
                    }
                }
            })
            try {
                // Any failure while waiting, not only a timeout, is reported as CODEX_TIMEOUT.
                withTimeout(timeout) { CompletionEventAwaiter(turnCompleted)() }
            } catch (e: Exception) {
                throw LlmProviderException(ErrorCategory.TIMEOUT, "CODEX_TIMEOUT", "Codex turn did not complete within ${timeout}ms")
            }
            // Usage may arrive just after completion, so it gets 2 more seconds; without it every
            // count is 0.
            val total = withTimeoutOrNull(2_000) { TokenUsageAwaiter(tokenUsage)() }
            fun count(key: String) = (total?.get(key) as? JsonPrimitive)?.intOrNull ?: 0
            val usage = LlmUsage.of(count("inputTokens"), count("outputTokens"), model)
                .copy(cacheReadTokens = count("cachedInputTokens"))
            LlmUsageTracker.record(caller = "codex", input = usage.promptTokens, output = usage.completionTokens, cache = usage.cacheReadTokens)
            // finishReason is always stop, and no tool blocks are returned.
            LlmResponse(content = content.toString(), finishReason = "stop", usage = usage)
        } finally {
            // Removing the handlers in finally keeps a failed or timed-out turn from leaving
            // handlers that would go on receiving notifications.
            handlers.forEach { (method, h) -> notificationHandlers[method]?.remove(h) }
        }
    }

    override suspend fun cancel(executionId: String): Boolean = true

    /** Passes a notification on to [h] unless it names a thread other than [threadId]. */
    private fun forThread(threadId: String, h: (JsonObject) -> Unit): (JsonObject) -> Unit = { n ->
        val tid = (n["threadId"] ?: (n["params"] as? JsonObject)?.get("threadId")) as? JsonPrimitive
        if (tid == null || tid.contentOrNull == threadId) h(n)
    }

    /** System text, history and prompt as one text input (the app-server keeps no history of ours). */
    private fun promptText(request: LlmRequest): String = buildString {
        // Each non-blank system part is followed by a blank line.
        listOfNotNull(request.systemPrompt, request.systemPromptCacheable, request.systemPromptDynamic)
            .filter { it.isNotBlank() }
            .forEach { append(it).append("\n\n") }
        // A message uses its content, or else toolResultContent, or is skipped. A message with
        // role R and content hi becomes "[R] hi" followed by a blank line.
        request.messages?.forEach { m ->
            val text = m.content ?: m.toolResultContent ?: return@forEach
            append("[").append(m.role).append("] ").append(text).append("\n\n")
        }
        // The prompt always comes last.
        append(request.prompt)
    }

    private suspend fun ensureRunning() = processLock.withLock {
        // A live process is reused, so only the first call, or one made after the process exits,
        // starts a new one.
        if (process?.isAlive == true) return@withLock
        // A working directory that is not a directory is dropped, so the child inherits this
        // process's directory; stderr is discarded.
        val pb = ProcessBuilder(binaryPath, "app-server")
            .directory(File(workingDirectory).takeIf { it.isDirectory })
            .redirectError(ProcessBuilder.Redirect.DISCARD)
        // A start failure becomes CODEX_NOT_FOUND.
        val p = try {
            withContext(Dispatchers.IO) { EnsureRunningProcessStart(pb)() }
        } catch (e: Exception) {
            throw LlmProviderException(ErrorCategory.EXTERNAL_SERVICE_ERROR, "CODEX_NOT_FOUND", "Cannot start '$binaryPath app-server': ${e.message}")
        }
        // process is set before initialize because request reads it.
        process = p
        val reader = ReaderLoopLine(this)
        // When stdout ends, by exit or by read error, every waiting request fails at once instead
        // of waiting out its 60-second limit.
        Thread {
            runCatching { p.inputStream.bufferedReader().forEachLine(reader) }
            // The process ended: fail every request still waiting for an answer.
            pendingRequests.keys.toList().forEach { id ->
                pendingRequests.remove(id)?.completeExceptionally(IllegalStateException("codex app-server exited"))
            }
        }.apply { isDaemon = true; name = "codex-app-server-reader" }.start()
        // If the handshake fails, the process is cleared and destroyed so that the next call
        // starts afresh.
        try {
            request("initialize", buildJsonObject {
                putJsonObject("clientInfo") {
                    put("name", JsonPrimitive("soltemex"))
                    put("version", JsonPrimitive("1"))
                }
            })
        } catch (e: Exception) {
            process = null
            p.destroy()
            throw e
        }
    }

    /** Sends one request and waits for its result; an error answer becomes an LlmProviderException. */
    private suspend fun request(method: String, params: JsonElement): JsonObject {
        // Fails at once when no process has been started.
        val p = process ?: throw LlmProviderException(ErrorCategory.EXTERNAL_SERVICE_ERROR, "CODEX_NOT_RUNNING", "codex app-server is not running")
        val id = nextId.getAndIncrement()
        val deferred = CompletableDeferred<JsonObject>()
        // The entry is registered before writing, so an answer that arrives immediately still
        // finds its deferred.
        pendingRequests[id] = deferred
        val line = buildJsonObject {
            put("id", JsonPrimitive(id))
            put("method", JsonPrimitive(method))
            put("params", params)
        }.toString()
        withContext(Dispatchers.IO) {
            // Writes lock on the process so that lines from concurrent requests never interleave,
            // and each line ends with a newline.
            synchronized(p) {
                p.outputStream.write((line + "\n").toByteArray())
                p.outputStream.flush()
            }
        }
        val msg = try {
            // Each request waits at most 60 seconds, whatever the turn timeout is. On failure its
            // entry is removed, and an error answer below becomes CODEX_ERROR.
            withTimeout(60_000) { ResponseAwaiter(deferred)() }
        } catch (e: Exception) {
            pendingRequests.remove(id)
            throw LlmProviderException(ErrorCategory.EXTERNAL_SERVICE_ERROR, "CODEX_NO_ANSWER", "codex $method: ${e.message}")
        }
        (msg["error"] as? JsonObject)?.let { err ->
            throw LlmProviderException(ErrorCategory.EXTERNAL_SERVICE_ERROR, "CODEX_ERROR",
                "codex $method failed: ${(err["message"] as? JsonPrimitive)?.contentOrNull ?: err}")
        }
        // A missing or non-object result becomes an empty object, so callers see every field as
        // absent.
        return msg["result"] as? JsonObject ?: JsonObject(emptyMap())
    }
}
