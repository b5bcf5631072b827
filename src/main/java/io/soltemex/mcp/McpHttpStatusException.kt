/*
 * Unchecked exception that keeps the HTTP status and the full body, while its message shows only
 * the body's first 300 characters.
 */
package io.soltemex.mcp

class McpHttpStatusException(
    val status: Int,
    val body: String
) : RuntimeException("MCP HTTP $status: ${body.take(300)}")
