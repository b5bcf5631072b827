package io.soltemex.mcp

import kotlinx.serialization.json.JsonElement

/**
 * MCP JSON-RPC 2.0 에러 응답. data 는 에러에 딸린 추가 정보.
 */
class McpRpcException(
    val code: Int,
    override val message: String,
    val data: JsonElement? = null
) : RuntimeException("MCP error $code: $message")
