package io.soltemex.mcp

import kotlinx.serialization.json.JsonObject

/**
 * Being AutoCloseable, a transport can be closed by use { } blocks.
 */
interface McpTransport : AutoCloseable {
    /** Send a JSON-RPC request and await its matching response. */
    suspend fun request(
        method: String,
        params: JsonObject?,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
        headers: Map<String, String> = emptyMap()
    ): JsonObject

    /** Send a JSON-RPC notification (no response expected). */
    suspend fun notify(
        method: String,
        params: JsonObject?,
        headers: Map<String, String> = emptyMap()
    )

    /**
     * Records the negotiated protocol version and session id.
     * Default implementation is a no-op.
     */
    fun setNegotiated(protocolVersion: String?, sessionId: String? = null) {}

    /** Recent log lines for diagnostics. Empty by default. */
    fun recentLog(): String = ""

    companion object {
        /**
         * This is the wait for each request call that passes no timeoutMs. 600,000 ms is 10
         * minutes.
         */
        const val DEFAULT_TIMEOUT_MS = 600_000L  // 10 min
    }
}
