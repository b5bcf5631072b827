/*
 * Sends JSON-RPC messages to one MCP server over HTTP and turns each reply into a result object or
 * a typed exception. A call to request builds the payload and posts it. handleResponse then checks
 * the status and content type. It passes the body to parseResponseBody or readSse, and both of
 * those end in resultOrThrow. The fields sessionId and protocolVersion are shared across all
 * calls: responses and setNegotiated write them, and commonHeaders and close read them. close
 * cancels pending replies and closes the shared client, so the transport cannot be used after it.
 */
package io.soltemex.mcp

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readUTF8Line
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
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
import kotlinx.serialization.json.putJsonObject
import java.util.concurrent.atomic.AtomicLong

/**
 * Streamable‑HTTP transport.
 *
 * Every client→server JSON‑RPC message (request OR notification) is a `POST` with
 * `Accept: application/json, text/event-stream`. The server answers either with a single
 * `application/json` body or with an `text/event-stream` that carries the response (and any
 * interleaved server→client requests / notifications). `Mcp-Session-Id` is captured from any
 * response and echoed on every subsequent request.
 *
 * An SSE stream is read until the matching response arrives.
 *
 * Server→client *requests* arriving on an SSE stream are answered non‑blocking by POSTing a
 * response back: `ping` gets an empty result, `roots/list` an empty root list and anything
 * else a JSON‑RPC `-32601` error. Server *notifications* are ignored.
 *
 * One `HttpClient` lives for the transport's whole life. The GET server→client stream is
 * not opened; all server→client traffic rides the POST response streams.
 *
 * `tokenProvider` attaches `Authorization: Bearer <token>`.
 */
class HttpMcpTransport(
    private val config: McpServerConfig,
    private val tokenProvider: (suspend () -> String?)? = null,
) : McpTransport {

    private val json: Json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    /**
     * Construction fails at once with McpTransportException when the config has no url, so every
     * later call can rely on a non-null target.
     */
    private val url: String = config.url
        ?: throw McpTransportException("http server '${config.id}' has no url")

    /**
     * Ids start at 1 and are taken atomically, so concurrent requests never share an id; the id is
     * the only way a reply is matched to its call.
     */
    private val nextId = AtomicLong(1)
    /**
     * SupervisorJob keeps one failed background reply from cancelling the others; close cancels
     * this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Volatile because these fields are written while handling responses and read by other
     * coroutines that build headers.
     */
    @Volatile private var protocolVersion: String? = null
    @Volatile private var sessionId: String? = null

    private val client: HttpClient = HttpClient(CIO) {
        // Individual calls pass their own request timeout.
        install(HttpTimeout) {
            // With an unlimited default, only the timeout a call sets applies; notify and the
            // background reply posts set none.
            requestTimeoutMillis = HttpTimeout.INFINITE_TIMEOUT_MS
            connectTimeoutMillis = 30_000
        }
    }

    /**
     * A null sessionId keeps any id already captured from a response header, while protocolVersion
     * is always overwritten, and a null value drops its header.
     */
    override fun setNegotiated(protocolVersion: String?, sessionId: String?) {
        this.protocolVersion = protocolVersion
        if (sessionId != null) this.sessionId = sessionId
    }

    val currentSessionId: String?
        get() = sessionId

    /**
     * Ktor's header appends, so a name given both in config and in extra is sent twice rather than
     * replaced. The token provider runs on every request, so a refreshed token is picked up; a
     * null token means no Authorization header.
     */
    private suspend fun HttpRequestBuilder.commonHeaders(extra: Map<String, String>) {
        header(HttpHeaders.Accept, "application/json, text/event-stream")
        config.headers.forEach { (k, v) -> header(k, v) }
        protocolVersion?.let { header("MCP-Protocol-Version", it) }
        sessionId?.let { header("Mcp-Session-Id", it) }
        tokenProvider?.invoke()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        extra.forEach { (k, v) -> header(k, v) }
    }

    override suspend fun request(
        method: String,
        params: JsonObject?,
        timeoutMs: Long,
        headers: Map<String, String>,
    ): JsonObject {
        val id = nextId.getAndIncrement()
        val payload = buildJsonObject {
            put("jsonrpc", "2.0")
            put("id", id)
            put("method", method)
            if (params != null) put("params", params)
        }
        // preparePost with execute keeps the response open inside the block, so an SSE body can be
        // streamed before the connection is released.
        return client.preparePost(url) {
            commonHeaders(headers)
            // The per-call timeout covers the whole exchange, including reading a long SSE stream,
            // because the reading happens inside execute.
            timeout { requestTimeoutMillis = timeoutMs }
            contentType(ContentType.Application.Json)
            setBody(payload.toString())
        }.execute { response -> handleResponse(response, id, method) }
    }

    private suspend fun handleResponse(response: HttpResponse, id: Long, method: String): JsonObject {
        // The session id is captured before the status check, so even an error response updates
        // it.
        response.headers["Mcp-Session-Id"]?.let { sessionId = it }

        val status = response.status.value
        // A 401 always means auth is required, but a 403 only does when it carries
        // WWW-Authenticate; otherwise the 403 falls through to the generic status error.
        if (status == 401 || (status == 403 && response.headers[HttpHeaders.WWWAuthenticate] != null)) {
            val www = response.headers[HttpHeaders.WWWAuthenticate]
            throw McpAuthRequiredException(www, parseResourceMetadata(www), status)
        }

        // Parameters and case are dropped, so "Text/Event-Stream; charset=utf-8" becomes
        // "text/event-stream"; a missing content type gives null and the body is parsed as plain
        // JSON.
        val type = response.contentType()?.withoutParameters()?.toString()?.lowercase()
        return if (status !in 200..299) {
            // An unreadable body becomes an empty string, which rpcErrorOrNull cannot parse, so
            // McpHttpStatusException is thrown.
            val body = runCatching { response.bodyAsText() }.getOrDefault("")
            rpcErrorOrNull(body)?.let { throw it }
            throw McpHttpStatusException(status, body)
        } else if (type == "text/event-stream") {
            readSse(response.bodyAsChannel(), id, method)
        } else {
            parseResponseBody(response.bodyAsText(), id, method)
        }
    }

    private fun parseResponseBody(text: String, id: Long, method: String): JsonObject {
        val el = try {
            json.parseToJsonElement(text)
        } catch (e: Exception) {
            throw McpTransportException("MCP '${config.id}' $method: invalid JSON response: ${text.take(300)}")
        }
        // A batch array is reduced to its object elements, and a scalar yields no candidates.
        val candidates: List<JsonObject> = when (el) {
            is JsonArray -> el.mapNotNull { it as? JsonObject }
            is JsonObject -> listOf(el)
            else -> emptyList()
        }
        // An exact id match is preferred, then the first object with result or error; for id 7,
        // [{"method":"x"},{"id":7,"result":{}}] picks the second element.
        val msg = candidates.firstOrNull { (it["id"] as? JsonPrimitive)?.longOrNull == id }
            ?: candidates.firstOrNull { it.containsKey("result") || it.containsKey("error") }
            ?: throw McpTransportException("MCP '${config.id}' $method: no response for id $id")
        return resultOrThrow(msg)
    }

    /**
     * Events end at a blank line, and their data lines are joined with newlines; event, id and
     * comment fields are skipped. The method returns on the first response with a matching id and
     * throws if the stream ends before that.
     */
    private suspend fun readSse(ch: ByteReadChannel, id: Long, method: String): JsonObject {
        val dataBuf = StringBuilder()
        while (true) {
            val line = ch.readUTF8Line()
                ?: throw McpTransportException("MCP '${config.id}' $method: SSE stream ended without a response")
            if (line.isEmpty()) {
                // Blank lines with no pending data, such as repeated separators, are skipped.
                if (dataBuf.isEmpty()) continue
                val payload = dataBuf.toString()
                dataBuf.clear()
                val msg = (try {
                    json.parseToJsonElement(payload).jsonObject
                } catch (e: Exception) {
                    // A payload that is not a JSON object is dropped, and reading goes on.
                    null
                }) ?: continue
                val mid = msg["id"]
                val msgMethod = (msg["method"] as? JsonPrimitive)?.contentOrNull
                when {
                    // A message with a method and a non-null id is a server request; it is
                    // answered in the background so this loop keeps reading.
                    msgMethod != null && mid != null && mid !is JsonNull -> respondToServerRequest(mid, msgMethod)
                    // Only a message without a method whose id equals ours ends the read;
                    // responses to other ids are skipped.
                    msgMethod == null && (mid as? JsonPrimitive)?.longOrNull == id -> return resultOrThrow(msg)
                    // server notifications and other ids are ignored
                }
            } else if (line.startsWith("data:")) {
                if (dataBuf.isNotEmpty()) dataBuf.append('\n')
                // Only one space after "data:" is stripped, so "data:  x" keeps " x".
                dataBuf.append(line.removePrefix("data:").removePrefix(" "))
            }
        }
    }

    /**
     * The server's id element is echoed unchanged, whether it is a string or a number.
     */
    private fun respondToServerRequest(id: JsonElement, method: String) {
        val reply = when (method) {
            "ping" -> buildJsonObject {
                put("jsonrpc", "2.0"); put("id", id); put("result", JsonObject(emptyMap()))
            }
            "roots/list" -> buildJsonObject {
                put("jsonrpc", "2.0"); put("id", id); putJsonObject("result") { put("roots", JsonArray(emptyList())) }
            }
            else -> buildJsonObject {
                put("jsonrpc", "2.0"); put("id", id)
                putJsonObject("error") {
                    put("code", McpProtocol.ERR_METHOD_NOT_FOUND); put("message", "Method not found: $method")
                }
            }
        }
        // The reply post is fire-and-forget: failures are swallowed, and the body is read only to
        // finish the exchange. It carries the same session and auth headers as normal calls.
        scope.launch {
            runCatching {
                client.post(url) {
                    commonHeaders(emptyMap())
                    contentType(ContentType.Application.Json)
                    setBody(reply.toString())
                }.bodyAsText()
            }
        }
    }

    /**
     * An error object wins over result. A missing code becomes -32000, and a missing or non-object
     * result becomes an empty object.
     */
    private fun resultOrThrow(msg: JsonObject): JsonObject {
        val err = msg["error"] as? JsonObject
        if (err != null) {
            val code = err["code"]?.jsonPrimitive?.intOrNull ?: -32000
            val message = err["message"]?.jsonPrimitive?.contentOrNull ?: "error"
            throw McpRpcException(code, message, err["data"])
        }
        return (msg["result"] as? JsonObject) ?: JsonObject(emptyMap())
    }

    /** A non‑2xx JSON‑RPC error body → McpRpcException. */
    private fun rpcErrorOrNull(text: String): McpRpcException? {
        val obj = try {
            json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            return null
        }
        val err = obj["error"] as? JsonObject ?: return null
        val code = err["code"]?.jsonPrimitive?.intOrNull ?: -32000
        val message = err["message"]?.jsonPrimitive?.contentOrNull ?: "error"
        return McpRpcException(code, message, err["data"])
    }

    /**
     * A notification has no id, so no response is parsed and no session id is captured from it.
     */
    override suspend fun notify(method: String, params: JsonObject?, headers: Map<String, String>) {
        val payload = buildJsonObject {
            put("jsonrpc", "2.0")
            put("method", method)
            if (params != null) put("params", params)
        }
        val resp = client.post(url) {
            commonHeaders(headers)
            contentType(ContentType.Application.Json)
            setBody(payload.toString())
        }
        // Only 401 is raised here; other non-2xx statuses, including 403, return normally.
        if (resp.status.value == 401) {
            throw McpAuthRequiredException(
                resp.headers[HttpHeaders.WWWAuthenticate],
                parseResourceMetadata(resp.headers[HttpHeaders.WWWAuthenticate]),
            )
        }
    }

    override fun close() {
        // Ask the server to end this session with an HTTP DELETE. Best-effort and bounded so
        // teardown never hangs; failures are ignored.
        val sid = sessionId
        // The DELETE is sent only when a session id was captured or set. It uses its own client
        // with a three-second limit and carries config headers but no Authorization header.
        if (sid != null) {
            runCatching {
                runBlocking {
                    withTimeout(3_000) {
                        HttpClient(CIO) {
                            install(HttpTimeout) { requestTimeoutMillis = 3_000 }
                        }.use { c ->
                            c.delete(url) {
                                header(HttpHeaders.Accept, "application/json, text/event-stream")
                                config.headers.forEach { (k, v) -> header(k, v) }
                                protocolVersion?.let { header("MCP-Protocol-Version", it) }
                                header("Mcp-Session-Id", sid)
                            }
                        }
                    }
                }
            }
        }
        // Cancelling the scope aborts any reply posts still running before the shared client is
        // closed.
        scope.cancel()
        client.close()
    }

    companion object {
        /**
         * Returns the first quoted resource_metadata value, so `Bearer realm="x",
         * resource_metadata="/meta"` gives "/meta"; it returns null for a null header or when
         * there is no quoted value.
         */
        fun parseResourceMetadata(www: String?): String? =
            www?.let { Regex("""resource_metadata\s*=\s*"([^"]+)"""").find(it)?.groupValues?.get(1) }
    }
}
