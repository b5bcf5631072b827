package io.soltemex.mcp

/** MCP HTTP 전송 프로토콜 버전. */
enum class McpProtocolVersion { MODERN, LEGACY }
