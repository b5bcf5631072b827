package io.soltemex.mcp

import kotlinx.serialization.json.JsonObject

/**
 * MCP Transport Interface.
 *
 * HTTP/stdio Transport 공통 계약.
 */
interface McpTransport2 : AutoCloseable {

    /**
     * Transport-specific request.
     *
     * @param method JSON-RPC method name
     * @param params Request parameters
     * @param timeout Request timeout in milliseconds
     * @param headers Transport-Agnostic 헤더 맵
     * @return Response JsonObject
     */
    suspend fun request(
        method: String,
        params: JsonObject?,
        timeout: Long = DEFAULT_TIMEOUT,
        headers: Map<String, String> = emptyMap()
    ): JsonObject?

    /**
     * Transport-specific notification.
     *
     * @param method JSON-RPC method name
     * @param params Notification parameters (null 또는 JsonObject 허용)
     * @param headers Transport-Agnostic 헤더 맵
     */
    suspend fun notify(
        method: String,
        params: JsonObject?,
        headers: Map<String, String> = emptyMap()
    )

    /**
     * Mark transport as negotiated.
     *
     * @param protocolVersion Server-negotiated protocol version
     * @param sessionId Session identifier (optional)
     */
    fun setNegotiated(protocolVersion: String?, sessionId: String? = null) {
        // Default: no-op
    }

    /**
     * 현재 세션 ID 반환.
     * 기본값: 빈 문자열.
     */
    val sessionId: String
        get() = ""

    /**
     * setNegotiated and sessionId have defaults, so transports without session state need not
     * override them.
     */
    companion object {
        /**
         * 600_000 ms is ten minutes, used when a caller passes no timeout.
         */
        const val DEFAULT_TIMEOUT = 600_000L
    }
}
