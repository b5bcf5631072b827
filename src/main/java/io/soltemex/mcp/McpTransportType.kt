/*
 * Names the two transport kinds an MCP server connection can use.
 */
package io.soltemex.mcp

enum class McpTransportType { HTTP, STDIO }
