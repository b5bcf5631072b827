package io.soltemex.mcp

/**
 * MCP Transport 타입: the B-side name of [McpTransportType], so records, configs and
 * `when (config.transport)` compare one enum.
 */
typealias TransportType = McpTransportType
