package io.soltemex.mcp

import kotlinx.serialization.json.JsonElement

/**
 * MCP 프로토콜 예외.
 *
 * JSON-RPC error code + message를 가진다.
 */
class McpException(
    val code: Int,
    override val message: String,
    val data: JsonElement? = null
) : RuntimeException("MCP error $code: $message")
