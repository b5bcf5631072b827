package io.soltemex.mcp

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Protocol-aware MCP client backed by the real JSON-RPC handshake, usable for both
 * STDIO (subprocess) and HTTP servers.
 *
 * Usage:
 * ```
 * val client = McpClient.create(config, tokenProvider)
 * client.connect()                 // modern handshake, or the legacy initialize fallback
 * val tools = client.listTools()
 * val result = client.callTool("search", buildJsonObject { put("q", "x") })
 * client.close()
 * ```
 */
class McpClient(
    val config: McpServerConfig,
    val transport: McpTransport
) : AutoCloseable {

    /**
     * These stay null until connect() succeeds.
     */
    var protocolMode: McpProtocolVersion? = null
        private set
    var protocolVersion: String? = null
        private set
    var serverInfo: JsonObject? = null
        private set
    var capabilities: JsonObject? = null
        private set
    var instructions: String? = null
        private set

    /**
     * Negotiate the protocol. Tries the stateless modern `server/discover` first;
     * if that fails (or a modern -32022 lists no workable version) it falls back to the legacy
     * `initialize` handshake for older servers. Idempotent — re-calling returns the cached mode.
     */
    suspend fun connect(): McpProtocolVersion {
        // protocolMode is set only after a handshake succeeds, so a failed connect() is attempted
        // again on the next call.
        protocolMode?.let { return it }
        if (negotiateModern()) {
            protocolMode = McpProtocolVersion.MODERN
            return protocolMode!!
        }
        initializeLegacy()
        protocolMode = McpProtocolVersion.LEGACY
        return protocolMode!!
    }

    /** Try the stateless modern handshake. Returns true on success, false to fall back to legacy. */
    private suspend fun negotiateModern(): Boolean {
        // Only the McpException branch yields a value; every other branch returns or rethrows. The
        // authorization catch sits ahead of it so an authorization failure propagates instead of
        // triggering the legacy fallback.
        val ex: McpException = try {
            val result = transport.request("server/discover", modernMeta(null, "2026-07-28"),
                DEFAULT_TIMEOUT_MS, modernHeaders("server/discover", null))
            protocolVersion = "2026-07-28"
            serverInfo = result["serverInfo"] as? JsonObject
                ?: (result["_meta"] as? JsonObject)
                    ?.get("io.modelcontextprotocol/serverInfo") as? JsonObject
            capabilities = result["capabilities"] as? JsonObject
            instructions = (result["instructions"] as? JsonPrimitive)?.contentOrNull
            return true
        } catch (e: McpAuthorizationException) {
            throw e
        } catch (e: McpException) {
            e
        } catch (e: McpHttpException) {
            // HTTP-level failures on the modern path fall back to the legacy handshake.
            return false
        } catch (e: McpTransportException) {
            // Transport-level failures on the modern path are fallback signals too. Genuinely
            // unreachable servers fail in initializeLegacy() right after.
            return false
        }
        // Only a version mismatch (-32022) earns a modern retry; any other JSON-RPC error goes
        // straight to the legacy handshake.
        if (ex.code != McpProtocol.ERR_UNSUPPORTED_PROTOCOL_VERSION) return false
        // Version mismatch — retry with a supported stateless version the server lists.
        val data = ex.data as? JsonObject
        val supported = (data?.get("supported") as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
        // Versions are YYYY-MM-DD strings, so string comparison orders them by date. The first
        // listed version newer than the legacy one is chosen, in the server's order rather than
        // the highest. Example: ["2025-06-18", "2026-03-01"] picks "2026-03-01"; an empty list
        // falls back.
        val v = supported.firstOrNull { it > "2025-11-25" } ?: return false
        // This retry is not guarded, so its failure escapes connect() without trying the legacy
        // handshake.
        val r = transport.request("server/discover", modernMeta(null, v),
            DEFAULT_TIMEOUT_MS, modernHeaders("server/discover", null))
        protocolVersion = v
        serverInfo = r["serverInfo"] as? JsonObject
        capabilities = r["capabilities"] as? JsonObject
        return true
    }

    private suspend fun initializeLegacy() {
        val params = buildJsonObject {
            put("protocolVersion", "2025-11-25")
            putJsonObject("capabilities") { }
            put("clientInfo", McpConstants.SERVER_INFO)
        }
        val result = transport.request("initialize", params)
        // A server that omits the version is treated as speaking the legacy version.
        val negotiated = (result["protocolVersion"] as? JsonPrimitive)?.contentOrNull
            ?: "2025-11-25"
        if (negotiated !in McpConstants.SUPPORTED_PROTOCOL_VERSIONS) {
            throw McpTransportException(
                "MCP '${config.id}': unsupported protocol version $negotiated"
            )
        }
        protocolVersion = negotiated
        serverInfo = result["serverInfo"] as? JsonObject
        capabilities = result["capabilities"] as? JsonObject
        instructions = (result["instructions"] as? JsonPrimitive)?.contentOrNull
        // Recorded on the transport before the initialized notification goes out.
        transport.setNegotiated(negotiated)
        // No response expected.
        transport.notify("notifications/initialized", null)
    }

    /** Merge the per-request `_meta` keys (client version + capabilities + clientInfo). */
    private fun modernMeta(params: JsonObject?, version: String): JsonObject = buildJsonObject {
        // The caller's _meta is merged below rather than copied whole. The protocol keys are put
        // after it, so they win on a name clash.
        params?.forEach { (k, v) -> if (k != "_meta") put(k, v) }
        putJsonObject("_meta") {
            (params?.get("_meta") as? JsonObject)?.forEach { (k, v) -> put(k, v) }
            put("io.modelcontextprotocol/protocolVersion", version)
            putJsonObject("io.modelcontextprotocol/clientCapabilities") { }
            put("io.modelcontextprotocol/clientInfo", McpConstants.SERVER_INFO)
        }
    }

    /** Routing headers for a modern request. */
    private fun modernHeaders(method: String, name: String?): Map<String, String> = buildMap {
        put("Mcp-Method", method)
        if (name != null) put("Mcp-Name", name)
        // Before negotiation, the header falls back to the default modern version.
        put("MCP-Protocol-Version", protocolVersion ?: "2026-07-28")
    }

    /**
     * Issue a method request, connecting first if needed, and attaching the modern headers +
     * `_meta` when negotiated modern.
     */
    private suspend fun sendRequest(
        method: String,
        params: JsonObject?,
        name: String? = null,
        timeoutMs: Long = 10 * 60 * 1000L
    ): JsonObject {
        connect()
        return if (protocolMode == McpProtocolVersion.MODERN)
            // Safe to unwrap, because MODERN is only set after negotiateModern() has assigned
            // protocolVersion.
            transport.request(method, modernMeta(params, protocolVersion!!), timeoutMs,
                modernHeaders(method, name))
        else transport.request(method, params, timeoutMs)
    }

    /** Enumerate tools, following `nextCursor` pagination. */
    suspend fun listTools(): List<McpTool> {
        val tools = mutableListOf<McpTool>()
        var cursor: String? = null
        var pages = 0
        do {
            val params = cursor?.let { c -> buildJsonObject { put("cursor", c) } }
            val result = sendRequest("tools/list", params)
            (result["tools"] as? JsonArray)?.forEach { el ->
                if (el is JsonObject) tools += McpTool.from(el)
            }
            cursor = (result["nextCursor"] as? JsonPrimitive)?.contentOrNull
            pages++
        } while (cursor != null && pages < MAX_PAGES)
        return tools
    }

    /** Invoke a tool by name with the given arguments. */
    suspend fun callTool(
        name: String,
        arguments: JsonObject,
        timeoutMs: Long = 10 * 60 * 1000L
    ): McpToolResult {
        val params = buildJsonObject {
            put("name", name)
            put("arguments", arguments)
        }
        val result = sendRequest("tools/call", params, name = name, timeoutMs = timeoutMs)
        return McpToolResult.from(result)
    }

    /** Enumerate resources (raw JSON). */
    suspend fun listResources(): JsonArray {
        val result = sendRequest("resources/list", null)
        // A response without a resources array yields an empty array.
        return result["resources"] as? JsonArray ?: JsonArray(emptyList())
    }

    /** Read a resource by URI (raw JSON). */
    suspend fun readResource(uri: String): JsonObject {
        val params = buildJsonObject { put("uri", uri) }
        return sendRequest("resources/read", params, name = uri)
    }

    override fun close() = transport.close()

    companion object {
        /** Default per-request timeout. */
        const val DEFAULT_TIMEOUT_MS = 10_000L
        private const val MAX_PAGES = 50

        fun create(
            config: McpServerConfig,
            authorizationHeader: (suspend () -> String?)? = null
        ): McpClient {
            val transport = when (config.transport) {
                // The authorization header provider only reaches the HTTP transport; STDIO ignores
                // it.
                TransportType.HTTP -> HttpMcpTransport(config, authorizationHeader)
                TransportType.STDIO -> StdioMcpTransport(config)
            }
            return McpClient(config, transport)
        }
    }
}
