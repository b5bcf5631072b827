package io.soltemex.mcp

/**
 * The B-side name of [McpHttpStatusException], which the HTTP transport throws (the message keeps
 * only the first 300 characters; body holds the full text).
 */
typealias McpHttpException = McpHttpStatusException
