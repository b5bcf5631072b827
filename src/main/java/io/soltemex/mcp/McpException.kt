package io.soltemex.mcp

/**
 * MCP 프로토콜 예외.
 *
 * JSON-RPC error code + message를 가진다: the B-side name of [McpRpcException], which the
 * transports throw.
 */
typealias McpException = McpRpcException
