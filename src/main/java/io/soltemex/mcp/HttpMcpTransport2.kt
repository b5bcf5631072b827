/*
 * Implements JSON-RPC over HTTP POST for an MCP server: request and notify build a message,
 * applyHeaders attaches the fixed, negotiated and per-call headers, and the reply is read either
 * as one JSON body or as a server-sent event stream. Two volatile fields hold session and protocol
 * state shared by every call: setNegotiated fills them, each request response may overwrite the
 * session id, and close uses it for a final DELETE. Server requests found inside an event stream
 * are answered by fire-and-forget POSTs on a private IO scope. Failures surface as
 * McpAuthorizationException, McpHttpException, McpException or McpServerException.
 */
package io.soltemex.mcp

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readUTF8Line
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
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
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * HTTP transport for one remote MCP server: every JSON-RPC message POSTs to
 * the one `url`, and the server answers either with plain `application/json`
 * or with a `text/event-stream` carrying the result.
 *
 * The `Mcp-Session-Id` header is captured from every response and echoed on
 * later requests, together with the `MCP-Protocol-Version` header once it has
 * been negotiated. [close] sends a DELETE to end the session.
 */
class HttpMcpTransport2(
    private val config: ClientConfig,
    /** Supplies a Bearer token for the Authorization header. Null = none. */
    private val tokenProvider: (suspend () -> String?)? = null
) : ClientTransport {

    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Construction throws when config.url is null, so a live transport always has an endpoint.
     */
    private val endpointUrl: String = config.url
        ?: throw McpServerException("http server '${config.id}' has no url")

    /**
     * Ids start at 1, and getAndIncrement gives each concurrent request its own id; notifications
     * take none.
     */
    private val requestIdCounter = AtomicLong(1)
    /**
     * SupervisorJob keeps one failed reply launch from cancelling the scope or its siblings; close
     * cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Volatile because response handling writes these fields while other coroutines read them to
     * build headers.
     */
    @Volatile private var protocolVersion: String? = null
    @Volatile private var sessionId: String? = null

    /**
     * Stores the negotiated [protocolVersion] (sent as the
     * `MCP-Protocol-Version` header from now on) and, if given, the
     * [sessionId] (echoed as the `Mcp-Session-Id` header).
     */
    override fun setNegotiated(protocolVersion: String?, sessionId: String?) {
        // The version is overwritten even with null, which drops the header, but a null session id
        // keeps the one already captured from a response.
        this.protocolVersion = protocolVersion
        if (sessionId != null) this.sessionId = sessionId
    }

    fun currentSessionId(): String? = sessionId

    private val httpClient: HttpClient = HttpClient(CIO) {
        // With expectSuccess off, Ktor returns non-2xx responses instead of throwing, so request
        // can map status codes itself.
        expectSuccess = false
        install(HttpTimeout) {
            // These are defaults: request overrides the request and socket limits per call, while
            // notify and server replies keep them (600_000 ms is ten minutes).
            connectTimeoutMillis = 30_000
            requestTimeoutMillis = 600_000
            socketTimeoutMillis = 600_000
        }
    }

    /**
     * Ktor's header appends values, so a name present both in config.headers and in the per-call
     * map is sent with both values. The token provider runs on every call, so a refreshed token is
     * picked up; a null token adds no Authorization header.
     */
    private suspend fun HttpRequestBuilder.applyHeaders(headers: Map<String, String>) {
        header(HttpHeaders.Accept, "application/json, text/event-stream")
        config.headers.forEach { (k, v) -> header(k, v) }
        protocolVersion?.let { header("MCP-Protocol-Version", it) }
        sessionId?.let { header("Mcp-Session-Id", it) }
        tokenProvider?.invoke()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        headers.forEach { (k, v) -> header(k, v) }
    }

    override suspend fun request(
        method: String,
        params: JsonObject?,
        timeoutMillis: Long,
        headers: Map<String, String>
    ): JsonObject {
        val id = requestIdCounter.getAndIncrement()
        val body = buildJsonObject {
            put("jsonrpc", "2.0")
            put("id", id)
            put("method", method)
            if (params != null) put("params", params)
        }

        // The response is handled inside execute's block because the streamed body is only
        // readable there, which is why the SSE loop runs within it.
        val statement: HttpStatement = httpClient.preparePost(endpointUrl) {
            applyHeaders(headers)
            // Only request and socket timeouts follow the caller; the 30 s connect limit stays.
            timeout {
                requestTimeoutMillis = timeoutMillis
                socketTimeoutMillis = timeoutMillis
            }
            contentType(ContentType.Application.Json)
            setBody(body.toString())
        }

        return statement.execute { response: HttpResponse ->
            // Captured from every response, success or error.
            response.headers["Mcp-Session-Id"]?.let { sessionId = it }
            val code = response.status.value
            // A 401 is always an auth error, but a 403 only when it carries a challenge; a bare
            // 403 falls through to the non-2xx path below.
            if (code == 401 || (code == 403 && response.headers[HttpHeaders.WWWAuthenticate] != null)) {
                val challenge = response.headers[HttpHeaders.WWWAuthenticate]
                throw McpAuthorizationException(
                    wwwAuthenticate = challenge,
                    resourceMetadataUrl = extractResourceMetadata(challenge),
                    httpStatus = code
                )
            }
            // Parameters are stripped and the value lowercased, so "Text/Event-Stream;
            // charset=utf-8" still selects SSE; a missing header gives null and the JSON branch.
            val contentType = response.contentType()?.withoutParameters()?.toString()?.lowercase()

            // Non-2xx: surface the server's JSON-RPC error if it sent one.
            if (code !in 200..299) {
                // A body that cannot be read counts as empty, which yields McpHttpException with
                // empty text.
                val text = runCatching { response.bodyAsText() }.getOrDefault("")
                parseRpcError(text)?.let { throw it }
                throw McpHttpException(code, text)
            }

            if (contentType == "text/event-stream") {
                readSseResponse(response.bodyAsChannel(), id, method)
            } else {
                parseJsonResponse(response.bodyAsText(), id, method)
            }
        }
    }

    /** Read an SSE stream until the event whose JSON-RPC response id matches. */
    private suspend fun readSseResponse(channel: ByteReadChannel, id: Long, method: String): JsonObject {
        // Collects the data lines of the current event; a blank line ends the event.
        val data = StringBuilder()
        while (true) {
            // A closed stream before our response arrives is an error, not an empty result.
            val line = channel.readUTF8Line()
                ?: throw McpServerException("MCP '${config.id}' $method: SSE stream ended without a response")
            when {
                line.isEmpty() -> {
                    // Event boundary — handle the accumulated event.
                    if (data.isNotEmpty()) {
                        val event = data.toString()
                        data.clear()
                        // Events that are not JSON, or not a JSON object, are skipped rather than
                        // failing the request.
                        val msg = try {
                            json.parseToJsonElement(event).jsonObject
                        } catch (e: Exception) {
                            null
                        } ?: continue
                        val msgMethod = (msg["method"] as? JsonPrimitive)?.contentOrNull
                        val msgId = msg["id"]
                        // A method with a non-null id marks a server request; a method without an
                        // id is a notification and is ignored.
                        if (msgMethod != null && msgId != null && msgId !is JsonNull) {
                            // A server request interleaved in the stream — answer it
                            // off-thread, keep waiting for our own response.
                            respondToServerRequest(msgId, msgMethod)
                            continue
                        }
                        if (msgMethod == null) {
                            // Responses to other ids are dropped: waiting for id 7, an event with
                            // id 6 is skipped and reading continues.
                            val responseId = (msgId as? JsonPrimitive)?.longOrNull
                            if (responseId == id) return extractResult(msg)
                        }
                    }
                }
                line.startsWith("data:") -> {
                    // Multiple data lines of one event are joined with newlines before parsing.
                    if (data.isNotEmpty()) data.append('\n')
                    data.append(line.removePrefix("data:").removePrefix(" "))
                }
                // id:/event:/retry:/comment lines — not needed for request matching.
            }
        }
    }

    /** Parse a plain-JSON response body: a single message or a JSON-RPC batch array. */
    private fun parseJsonResponse(text: String, id: Long, method: String): JsonObject {
        val root = try {
            json.parseToJsonElement(text)
        } catch (e: Exception) {
            throw McpServerException("MCP '${config.id}' $method: invalid JSON response: ${text.take(300)}")
        }
        // Non-object batch entries are discarded, and a scalar root gives an empty list and thus
        // the "no response" error.
        val objects: List<JsonObject> = when (root) {
            is JsonArray -> root.filterIsInstance<JsonObject>()
            else -> listOfNotNull(root as? JsonObject)
        }
        // An exact id match wins; otherwise the first object with result or error is accepted even
        // if its id differs. For id 5, [{"method":"x"},{"id":3,"result":{}}] returns the second
        // entry.
        val msg = objects.firstOrNull { (it["id"] as? JsonPrimitive)?.longOrNull == id }
            ?: objects.firstOrNull { it.containsKey("result") || it.containsKey("error") }
            ?: throw McpServerException("MCP '${config.id}' $method: no response for id $id")
        return extractResult(msg)
    }

    /** Best-effort reply to a server-initiated request, posted off the request path. */
    private fun respondToServerRequest(id: JsonElement, method: String) {
        // The original id element is echoed unchanged, whether string or number. ping and
        // roots/list get empty results; any other method gets a method-not-found error.
        val reply = when (method) {
            "ping" -> buildJsonObject {
                put("jsonrpc", "2.0"); put("id", id); put("result", JsonObject(emptyMap()))
            }
            "roots/list" -> buildJsonObject {
                put("jsonrpc", "2.0"); put("id", id)
                putJsonObject("result") { putJsonArray("roots") { } }
            }
            else -> buildJsonObject {
                put("jsonrpc", "2.0"); put("id", id)
                putJsonObject("error") {
                    put("code", McpProtocol.ERR_METHOD_NOT_FOUND)
                    put("message", "soltemex client does not support $method")
                }
            }
        }
        scope.launch {
            // Failures are swallowed, so a lost reply never disturbs the pending request. Headers
            // come from applyHeaders with no per-call map, so session, version and token are sent
            // but the caller's extra headers are not.
            runCatching {
                val statement = httpClient.preparePost(endpointUrl) {
                    applyHeaders(emptyMap())
                    contentType(ContentType.Application.Json)
                    setBody(reply.toString())
                }
                statement.execute()
            }
        }
    }

    /** Unwrap a JSON-RPC response object: throw on `error`, return `result`. */
    private fun extractResult(obj: JsonObject): JsonObject {
        // An error object takes precedence over any result in the same message.
        val error = obj["error"] as? JsonObject
        if (error != null) {
            // A missing or non-integer code falls back to -32000, and a missing message to
            // "error".
            val code = error["code"]?.jsonPrimitive?.intOrNull ?: -32000
            val message = error["message"]?.jsonPrimitive?.contentOrNull ?: "error"
            throw McpException(code, message, error["data"])
        }
        // A missing or non-object result becomes an empty object rather than an exception.
        return obj["result"] as? JsonObject ?: JsonObject(emptyMap())
    }

    /**
     * Returns null when the body is not a JSON object or has no error object, so the caller falls
     * back to McpHttpException; defaults match extractResult.
     */
    private fun parseRpcError(text: String): McpException? {
        val root = try {
            json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            return null
        }
        val error = root["error"] as? JsonObject ?: return null
        val code = error["code"]?.jsonPrimitive?.intOrNull ?: -32000
        val message = error["message"]?.jsonPrimitive?.contentOrNull ?: "error"
        return McpException(code, message, error["data"])
    }

    override suspend fun notify(method: String, params: JsonObject?, headers: Map<String, String>) {
        // Notifications expect no JSON-RPC response; only a 401 is treated as an error.
        val body = buildJsonObject {
            put("jsonrpc", "2.0")
            put("method", method)
            if (params != null) put("params", params)
        }
        val statement: HttpStatement = httpClient.preparePost(endpointUrl) {
            applyHeaders(headers)
            contentType(ContentType.Application.Json)
            setBody(body.toString())
        }
        // The body is never read; any status other than 401, including 403 and 5xx, returns
        // normally.
        val response = statement.execute()
        if (response.status.value == 401) {
            val challenge = response.headers[HttpHeaders.WWWAuthenticate]
            // Unlike request, the status code is not passed to the exception here.
            throw McpAuthorizationException(challenge, extractResourceMetadata(challenge))
        }
    }

    override fun close() {
        // End the session with a DELETE, blocking so it is sent before the client closes.
        sessionId?.let { sid ->
            runCatching {
                // runBlocking holds the calling thread until the DELETE finishes; any failure is
                // ignored so close always proceeds.
                kotlinx.coroutines.runBlocking {
                    httpClient.delete(endpointUrl) { header("Mcp-Session-Id", sid) }
                }
            }
        }
        // Cancelling the scope stops pending server replies, and the client is closed last because
        // the DELETE above still needs it.
        scope.cancel()
        httpClient.close()
    }

    companion object {
        /** Pull the resource_metadata URL out of a WWW-Authenticate challenge. */
        fun extractResourceMetadata(challenge: String?): String? {
            if (challenge == null) return null
            // Only a quoted value matches, and the first occurrence wins: for Bearer realm="a",
            // resource_metadata="m" the result is m, while an unquoted value yields null.
            return Regex("""resource_metadata\s*=\s*"([^"]+)"""")
                .find(challenge)?.groupValues?.get(1)
        }
    }
}
