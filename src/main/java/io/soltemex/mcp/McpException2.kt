package io.soltemex.mcp

/**
 * MCP 예외.
 *
 * @param message 예외 메시지
 * @param cause 원인 예외 (optional)
 */
class McpException2(
    message: String,
    cause: Throwable? = null
) : RuntimeException(message, cause)
