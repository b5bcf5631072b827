package io.soltemex.mcp

/**
 * The message keeps only the first 300 characters; body holds the full text.
 */
class McpHttpException(val status: Int, val body: String) :
    RuntimeException("MCP HTTP $status: ${body.take(300)}")
