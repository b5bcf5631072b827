package io.soltemex.mcp

/**
 * McpAuthorizationException — signals that an MCP server requires authorization; carries the
 * WWW-Authenticate challenge, the resource metadata URL and the HTTP status. The B-side name of
 * [McpAuthRequiredException], which the HTTP transport throws.
 */
typealias McpAuthorizationException = McpAuthRequiredException
