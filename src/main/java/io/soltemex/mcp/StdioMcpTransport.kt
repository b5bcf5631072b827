/*
 * Runs a local server as a child process and exchanges newline-delimited JSON-RPC messages with it
 * over stdin/stdout. The constructor resolves and starts the process, then launches two IO
 * coroutines: one parses stdout and hands each response to its waiting caller by numeric id, the
 * other keeps recent stderr lines for error messages. request registers a waiter in the pending
 * map before writing, and every waiter still pending when stdout ends is failed with the exit code
 * and stderr tail. All outgoing messages pass through one locked write, and close escalates
 * shutdown from closing stdin to force-killing the process and its descendants.
 */
package io.soltemex.mcp

import io.soltemex.util.ChildEnv
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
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
 * stdio transport — newline-delimited JSON-RPC over a local server's
 * stdin/stdout.
 *
 * One instance == one running server == one process. Crash/exit fails all
 * in-flight requests with [McpTransportException] carrying stderr context.
 */
class StdioMcpTransport(
    private val config: McpServerConfig,
) : McpTransport {

    private val json = Json { ignoreUnknownKeys = true }
    /**
     * SupervisorJob keeps a failure in one reader coroutine from cancelling the other; the scope
     * is cancelled only in close.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Waiters are removed by a matching response, by timeout or cancellation in request, or all at
     * once when stdout ends.
     */
    private val pending = ConcurrentHashMap<Long, CompletableDeferred<JsonObject>>()
    /**
     * Ids start at 1 and only increase, so in-flight requests never share a key.
     */
    private val nextId = AtomicLong(1)
    /**
     * Guarded by synchronizing on the deque itself; appendStderr caps it at 200 lines, and it also
     * holds non-JSON stdout lines.
     */
    private val stderrTail = ArrayDeque<String>()   // bounded ring for diagnostics

    private val process: Process
    private val writer: BufferedWriter
    /**
     * Held for a whole message plus newline and flush, so concurrent callers cannot interleave
     * bytes on a line.
     */
    private val writeLock = Any()

    init {
        // A server without a command fails construction before anything is resolved or started.
        val command = config.command
            ?: throw McpTransportException("stdio server '${config.id}' has no command")
        // Resolve the command to a runtime; its directories go first on the child's PATH.
        val resolved = try {
            McpRuntime.resolve(command)
        } catch (e: McpRuntime.RuntimeMissingException) {
            throw McpTransportException(e.message ?: "RUNTIME_MISSING", e)
        }
        val launch = resolved.command.toMutableList().apply { addAll(config.args) }
        val pb = ProcessBuilder(launch)
        config.workingDir?.let { pb.directory(File(it)) }
        // Order matters: inherited variables are scrubbed, runtime directories are prepended to
        // PATH, then config.env is applied last so it overrides both.
        pb.environment().apply {
            ChildEnv.scrub(this)
            if (resolved.pathDirs.isNotEmpty()) {
                // Reuses the existing key whatever its case (such as "Path") so no second PATH
                // entry is added; with pathDirs [a, b] and current "/usr/bin" on Unix the value
                // becomes "a:b:/usr/bin".
                val key = keys.firstOrNull { it.equals("PATH", ignoreCase = true) } ?: "PATH"
                val current = get(key)
                put(key, (resolved.pathDirs + listOfNotNull(current)).joinToString(File.pathSeparator))
            }
            putAll(config.env)   // per-server override wins, incl. a custom PATH
        }
        process = try {
            pb.start()
        } catch (e: Exception) {
            throw McpTransportException("failed to start '$command': ${e.message}", e)
        }
        writer = process.outputStream.bufferedWriter()

        // Readers start only after process and writer are assigned, since handling a server
        // request writes a reply.
        scope.launch { readStdout(process.inputStream.bufferedReader()) }
        scope.launch { readStderr(process.errorStream.bufferedReader()) }
    }

    private suspend fun readStdout(reader: BufferedReader) {
        try {
            while (true) {
                // A null line means the server closed stdout, which ends the loop and fails all
                // pending requests in finally.
                val line = reader.readLine() ?: break
                if (line.isBlank()) continue
                val msg = try {
                    json.parseToJsonElement(line).jsonObject
                } catch (e: Exception) {
                    // Kept as diagnostics, cut to 300 characters, and reading continues with the
                    // next line.
                    appendStderr("[non-json stdout] ${line.take(300)}")
                    continue
                }
                handleIncoming(msg)
            }
        } catch (_: Exception) {
            // stream closed or unreadable — pending requests are failed below
        } finally {
            // exitValue throws while the process is still running, so the message then shows
            // code=null.
            val code = runCatching { process.exitValue() }.getOrNull()
            val ex = McpTransportException(
                "MCP server '${config.id}' exited (code=$code). " +
                    "stderr: " + recentLog().takeLast(800)
            )
            pending.values.forEach { it.completeExceptionally(ex) }
            pending.clear()
        }
    }

    private fun readStderr(reader: BufferedReader) {
        try {
            while (true) {
                val line = reader.readLine() ?: break
                appendStderr(line)
            }
        } catch (_: Exception) { /* ignore */ }
    }

    private fun appendStderr(line: String) {
        synchronized(stderrTail) {
            stderrTail.addLast(line)
            while (stderrTail.size > 200) stderrTail.removeFirst()
        }
    }

    /**
     * A message carrying a method came from the server; anything else is treated as a response to
     * one of our requests.
     */
    private suspend fun handleIncoming(msg: JsonObject) {
        val id = msg["id"]
        val method = (msg["method"] as? JsonPrimitive)?.contentOrNull
        if (method != null) {
            // Server-initiated request (e.g. ping, roots/list) or notification.
            // Only requests (with an id) get an answer.
            if (id != null && id !is JsonNull) respondToServerRequest(id, method)
            return
        }
        // Response — id must be the numeric id we sent out.
        val numericId = (id as? JsonPrimitive)?.longOrNull ?: return
        val waiter = pending.remove(numericId) ?: return
        val err = msg["error"] as? JsonObject
        if (err != null) {
            waiter.completeExceptionally(
                McpRpcException(
                    code = err["code"]?.jsonPrimitive?.intOrNull ?: -32000,
                    message = err["message"]?.jsonPrimitive?.contentOrNull ?: "error",
                    data = err["data"],
                )
            )
        } else {
            // A missing or non-object result resolves the caller with an empty object.
            waiter.complete(msg["result"] as? JsonObject ?: JsonObject(emptyMap()))
        }
    }

    /** Answer a server→client request: ping gets an empty result, roots/list
     *  a roots result, and any other method an error. */
    private fun respondToServerRequest(id: JsonElement, method: String) {
        val reply = when (method) {
            "ping" -> buildJsonObject {
                put("jsonrpc", "2.0"); put("id", id); put("result", JsonObject(emptyMap()))
            }
            "roots/list" -> buildJsonObject {
                put("jsonrpc", "2.0"); put("id", id)
                // The roots array is always empty.
                putJsonObject("result") { putJsonArray("roots") {} }
            }
            else -> buildJsonObject {
                put("jsonrpc", "2.0"); put("id", id)
                putJsonObject("error") {
                    put("code", McpProtocol.ERR_METHOD_NOT_FOUND)
                    put("message", "Method not found: $method")
                }
            }
        }
        // A failure here throws out of handleIncoming into readStdout's catch, which stops reading
        // and fails every pending request.
        write(reply)
    }

    private fun write(obj: JsonObject) {
        synchronized(writeLock) {
            try {
                writer.write(obj.toString()); writer.newLine(); writer.flush()
            } catch (e: Exception) {
                throw McpTransportException(
                    "write to '${config.id}' failed: ${e.message}. stderr: " + recentLog().takeLast(500), e
                )
            }
        }
    }

    /**
     * Sends a request and waits up to [timeoutMs] for its response. On timeout
     * or cancellation the server is sent notifications/cancelled for the id.
     */
    override suspend fun request(
        method: String,
        params: JsonObject?,
        timeoutMs: Long,
        headers: Map<String, String>,
    ): JsonObject {
        // Fails fast with the stderr tail instead of writing into a dead pipe.
        if (!process.isAlive) {
            throw McpTransportException("MCP server '${config.id}' is not running. stderr: " + recentLog().takeLast(800))
        }
        val id = nextId.getAndIncrement()
        val deferred = CompletableDeferred<JsonObject>()
        // Registered before the write, so a response arriving immediately still finds its waiter.
        pending[id] = deferred

        write(buildJsonObject {
            put("jsonrpc", "2.0")
            put("id", id)
            put("method", method)
            if (params != null) put("params", params)
        })

        return try {
            withTimeout(timeoutMs) { deferred.await() }
        } catch (e: TimeoutCancellationException) {
            pending.remove(id)
            notify("notifications/cancelled", buildJsonObject {
                put("requestId", id); put("reason", "timeout")
            })
            // Seconds come from integer division, so a 1500 ms timeout reads "1s".
            throw McpTransportException(
                "MCP '${config.id}' $method: no response within ${timeoutMs / 1000}s"
            )
        } catch (e: CancellationException) {
            // Parent scope cancelled. Release the Deferred + cancellation notify, then rethrow.
            pending.remove(id)
            // Wrapped so a failed notification cannot replace the cancellation being rethrown.
            runCatching {
                notify("notifications/cancelled", buildJsonObject {
                    put("requestId", id); put("reason", "cancelled")
                })
            }
            throw e
        }
    }

    /**
     * No id is sent, so the server returns no response and nothing is added to pending.
     */
    override suspend fun notify(method: String, params: JsonObject?, headers: Map<String, String>) {
        write(buildJsonObject {
            put("jsonrpc", "2.0")
            put("method", method)
            if (params != null) put("params", params)
        })
    }

    /**
     * Joins a snapshot under the same lock appendStderr uses, so reading and trimming never
     * overlap.
     */
    override fun recentLog(): String = synchronized(stderrTail) { stderrTail.joinToString("\n") }

    fun isAlive(): Boolean = process.isAlive

    override fun close() {
        // Captured before the parent stops, because once it exits its children are typically
        // reparented and no longer listed as its descendants.
        val descendants = runCatching { process.descendants().toList() }.getOrDefault(emptyList())
        // Closing stdin gives the server end-of-input, then 2 seconds to exit on its own before
        // destroy and 3 more before destroyForcibly.
        runCatching { writer.close() }
        runCatching { if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroy() }
        runCatching { if (!process.waitFor(3, TimeUnit.SECONDS)) process.destroyForcibly() }
        descendants.filter { it.isAlive }.forEach { runCatching { it.destroy() } }          // SIGTERM
        descendants.filter { it.isAlive }.forEach {
            // Each surviving descendant gets up to 2 seconds to exit after the terminate request.
            runCatching { it.onExit().get(2, TimeUnit.SECONDS) }
            runCatching { if (it.isAlive) it.destroyForcibly() }                           // SIGKILL
        }
        // Cancels any reader coroutine still running after the process is gone.
        scope.cancel()
    }
}
