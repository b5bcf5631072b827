/*
 * Runs an MCP server as a child process and speaks newline-delimited JSON-RPC over its stdin and
 * stdout. The constructor resolves the command, builds a scrubbed environment, starts the process
 * and launches two IO coroutines: one parses stdout lines and routes each message, the other keeps
 * the newest stderr lines for error text. request registers a deferred under a fresh numeric id,
 * writes the call and waits for readLoop to complete it; when stdout ends, every waiting request
 * fails at once. All writes share one lock so concurrent callers never interleave lines, and close
 * tears down the process and its descendants.
 */
package io.soltemex.mcp

import io.soltemex.util.ChildEnv
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.collections.ArrayDeque
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Stdio transport with newline-delimited JSON-RPC.
 * The connection is bound to ONE process: once it exits, the transport is dead.
 */
class StdioMcpClient(private val config: McpServerConfig) : McpTransport {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * SupervisorJob keeps the stdout and stderr readers independent, so a failure in one coroutine
     * does not cancel the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Maps each outstanding request id to the deferred its caller awaits; handleMessage removes
     * and completes entries, readLoop fails them all on exit, and request removes its own on
     * timeout or cancellation.
     */
    private val pendingRequests = ConcurrentHashMap<Long, CompletableDeferred<JsonObject>>()
    /**
     * Ids start at 1 and only grow, so an id is not reused while a late response for it may still
     * arrive.
     */
    private val nextId = AtomicLong(1)
    /** Ring of recent stderr lines (diagnostics for error messages). */
    private val stderrLines = ArrayDeque<String>()

    private val process: Process
    private val stdin: BufferedWriter
    /**
     * Guards stdin so whole JSON lines from request, notify and ping replies are written without
     * interleaving.
     */
    private val writeLock = Any()

    init {
        val rawCommand = config.command
            ?: throw McpException("stdio server '${config.id}' has no command")

        // Resolve ONLY the command word — args pass through untouched.
        val resolved = try {
            CommandResolver.resolve(rawCommand)
        } catch (e: CommandResolver.RuntimeMissingException) {
            throw McpException(e.message ?: "RUNTIME_MISSING", e)
        }

        // The resolved command list comes first and config.args follow unchanged, each as its own
        // argument with no shell parsing.
        val pb = ProcessBuilder(resolved.command + config.args)
        config.workingDir?.let { pb.directory(File(it)) }
        val env = pb.environment()
        // Scrub the inherited environment first, then prepend the discovered
        // runtime dirs to PATH; config.env is applied last.
        ChildEnv.scrub(env)
        if (resolved.pathDirs.isNotEmpty()) {
            // Reuses whatever casing the existing PATH key has, for example Path on Windows, so
            // prepending does not create a second entry; with dirs [a, b] and PATH c on Unix the
            // result is a:b:c.
            val key = env.keys.firstOrNull { it.equals("PATH", ignoreCase = true) } ?: "PATH"
            env[key] = (resolved.pathDirs + listOfNotNull(env[key])).joinToString(File.pathSeparator)
        }
        // Applied after scrubbing and the PATH edit, so config.env values win, including a PATH
        // set there.
        env.putAll(config.env)

        this.process = try {
            pb.start()
        } catch (e: Exception) {
            throw McpException("failed to start '$rawCommand': ${e.message}", e)
        }
        this.stdin = BufferedWriter(OutputStreamWriter(process.outputStream, Charsets.UTF_8), 8192)

        // stdout → dispatcher (newline-delimited JSON).
        scope.launch {
            readLoop(BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8), 8192))
        }
        // stderr → ring buffer.
        scope.launch {
            drainStderr(BufferedReader(InputStreamReader(process.errorStream, Charsets.UTF_8), 8192))
        }
    }

    val isRunning: Boolean get() = process.isAlive

    override val sessionId: String
        // This transport's "session" is the process itself: stderr tail for diagnostics.
        get() = synchronized(stderrLines) { stderrLines.joinToString("\n") }

    private suspend fun readLoop(reader: BufferedReader) {
        try {
            while (true) {
                // readLine returns null once the process closes stdout, which ends the loop and
                // runs the finally block.
                val line = reader.readLine() ?: break // stdout EOF = process closed pipes
                if (line.isBlank()) continue
                val msg = try {
                    json.parseToJsonElement(line).jsonObject
                } catch (e: Exception) {
                    // stdout must be JSON-only; anything else is a protocol violation — record and skip.
                    recordStderr("[non-json stdout] ${line.take(300)}")
                    continue
                }
                handleMessage(msg)
            }
        } catch (_: Exception) {
            // A read failure ends the loop just like EOF.
        } finally {
            // Process gone ⇒ fail all pending requests immediately (they must NOT hang).
            val code = runCatching { process.exitValue() }.getOrNull()
            val err = McpException("MCP server '${config.id}' exited (code=$code). stderr: ${sessionId.takeLast(800)}")
            // Failing and clearing the map wakes every awaiting request with this exception
            // instead of leaving each to run out its timeout.
            pendingRequests.values.forEach { it.completeExceptionally(err) }
            pendingRequests.clear()
        }
    }

    private fun drainStderr(reader: BufferedReader) {
        try {
            while (true) {
                val line = reader.readLine() ?: break
                recordStderr(line)
            }
        } catch (_: Exception) { /* stream end */ }
    }

    private fun recordStderr(line: String) {
        synchronized(stderrLines) {
            stderrLines.addLast(line)
            // Keeps only the newest 200 lines: the 201st line evicts the oldest, so memory stays
            // bounded however much the server logs.
            while (stderrLines.size > 200) stderrLines.removeFirst()
        }
    }

    private suspend fun handleMessage(msg: JsonObject) {
        val id = msg["id"]
        val method = (msg["method"] as? JsonPrimitive)?.contentOrNull
        when {
            method != null -> {
                // Server→client request or notification (ping, roots/list, notifications/*).
                if (id != null && id !is JsonNull) respondToRequest(id, method)
                // else: notification — ignored
            }
            id is JsonPrimitive -> {
                // Only ids readable as a Long are matched, since request only issues Long ids;
                // anything else is dropped.
                val rid = id.longOrNull ?: return
                // A response whose id was already removed by a timeout or cancellation, or was
                // never issued, finds no entry and is discarded.
                val deferred = pendingRequests.remove(rid) ?: return
                val error = msg["error"] as? JsonObject
                if (error != null) {
                    // A missing or non-integer code defaults to -32000; code, message and data
                    // reach the caller of request through McpRpcException.
                    val code = error["code"]?.jsonPrimitive?.intOrNull ?: -32000
                    val message = error["message"]?.jsonPrimitive?.contentOrNull ?: "error"
                    deferred.completeExceptionally(McpRpcException(code, message, error["data"]))
                } else {
                    // A success reply without an object result still completes the call, with an
                    // empty object.
                    deferred.complete(msg["result"] as? JsonObject ?: JsonObject(emptyMap()))
                }
            }
            else -> { /* malformed — ignored */ }
        }
    }

    private fun respondToRequest(id: JsonElement, method: String) {
        val out = when (method) {
            "ping" -> buildJsonObject {
                put("jsonrpc", "2.0"); put("id", id)
                put("result", JsonObject(emptyMap()))
            }
            // soltemex declines to expose any filesystem roots.
            "roots/list" -> buildJsonObject {
                put("jsonrpc", "2.0"); put("id", id)
                putJsonObject("result") { putJsonArray("roots") {} }
            }
            else -> buildJsonObject {
                put("jsonrpc", "2.0"); put("id", id)
                putJsonObject("error") {
                    // Any other server request gets a JSON-RPC error reply, so the server receives
                    // an answer rather than none.
                    put("code", McpProtocol.ERR_METHOD_NOT_FOUND)
                    put("message", "soltemex client does not support $method")
                }
            }
        }
        writeMessage(out)
    }

    private fun writeMessage(message: JsonObject) {
        synchronized(writeLock) {
            try {
                stdin.write(message.toString())
                // The newline ends the message on the wire; flush pushes it out at once because
                // the server reads line by line.
                stdin.newLine()
                stdin.flush()
            } catch (e: Exception) {
                // I/O failures are rethrown as McpException with the last 500 stderr characters
                // attached.
                throw McpException("write to '${config.id}' failed: ${e.message}. stderr: ${sessionId.takeLast(500)}", e)
            }
        }
    }

    override suspend fun request(
        method: String,
        params: JsonObject?,
        timeoutMs: Long,
        headers: Map<String, String>,
    ): JsonObject {
        if (!process.isAlive) {
            // No auto-reconnect: a dead process means a dead MCP session.
            throw McpException("MCP server '${config.id}' is not running. stderr: ${sessionId.takeLast(800)}")
        }
        val rid = nextId.getAndIncrement()
        val deferred = CompletableDeferred<JsonObject>()
        // The deferred is registered before the write, so a reply that arrives immediately still
        // finds its entry.
        pendingRequests[rid] = deferred
        writeMessage(buildJsonObject {
            put("jsonrpc", "2.0")
            put("id", rid)
            put("method", method)
            if (params != null) put("params", params)
        })

        return try {
            // The timeout covers only the wait; the write above completes before it starts.
            withTimeout(timeoutMs) { deferred.await() }
        } catch (e: TimeoutCancellationException) {
            pendingRequests.remove(rid)
            // Tells the server the call was abandoned; any late reply will find no entry and be
            // dropped.
            notify("notifications/cancelled", buildJsonObject { put("requestId", rid); put("reason", "timeout") })
            // Integer division reports whole seconds: a 1500 ms timeout shows as 1s.
            throw McpException("MCP '${config.id}' $method: no response within ${timeoutMs / 1000}s")
        } catch (e: CancellationException) {
            pendingRequests.remove(rid)
            runCatching { notify("notifications/cancelled", buildJsonObject { put("requestId", rid); put("reason", "cancelled") }) }
            // Rethrowing keeps the caller's cancellation propagating after the entry is cleaned up
            // and the server notified on a best-effort basis.
            throw e
        }
    }

    override suspend fun notify(method: String, params: JsonObject?, headers: Map<String, String>) {
        writeMessage(buildJsonObject {
            put("jsonrpc", "2.0")
            put("method", method)
            if (params != null) put("params", params)
        })
    }

    override fun close() {
        // Kill the whole subtree: child processes can outlive this process.
        // Snapshot descendants BEFORE destroying.
        val descendants = runCatching { process.descendants().toList() }.getOrDefault(emptyList())
        // Closing stdin gives the server end of input, so it can exit on its own within the first
        // wait.
        runCatching { stdin.close() }
        // Escalates from 2 s for a voluntary exit, to destroy with up to 3 s more, to
        // destroyForcibly; runCatching keeps one failing step from skipping the rest.
        runCatching { if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroy() }
        runCatching { if (!process.waitFor(3, TimeUnit.SECONDS)) process.destroyForcibly() }
        // Graceful per handle, then force the live stragglers.
        descendants.filter { it.isAlive }.forEach { runCatching { it.destroy() } }
        // Each descendant still alive after destroy gets up to 2 s to exit before it is killed
        // forcibly.
        descendants.filter { it.isAlive }.forEach {
            runCatching { it.onExit().get(2, TimeUnit.SECONDS) }
            runCatching { if (it.isAlive) it.destroyForcibly() }
        }
        scope.cancel()
    }
}
