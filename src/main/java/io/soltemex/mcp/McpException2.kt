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

/** A transport failure (process not started or gone, write failed, no reply in time). */
typealias McpTransportException = McpException2

/** A server the client pool cannot reach or may not start; [McpClientManager] retries a call once on it. */
typealias McpServerException = McpException2
