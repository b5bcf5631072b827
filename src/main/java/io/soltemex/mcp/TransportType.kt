package io.soltemex.mcp

/**
 * MCP Transport 타입.
 */
enum class TransportType {
    /**
     * One entry for each transport kind the interface covers, HTTP and stdio.
     */
    HTTP,
    STDIO
}
