package io.soltemex.mcp

/**
 * McpAuthorizationException — signals that an MCP server requires authorization; carries the
 * WWW-Authenticate challenge, the resource metadata URL and the HTTP status.
 */
class McpAuthorizationException(
    val wwwAuthenticate: String?,
    val resourceMetadataUrl: String?,
    val status: Int = 401,
) : RuntimeException("MCP server requires authorization (HTTP $status)")
