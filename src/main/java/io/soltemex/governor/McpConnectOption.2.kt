package io.soltemex.governor

/**
 * An option the operator can select to connect an MCP.
 */
data class McpConnectOption(
    val kind: String,
    val name: String,
    val description: String? = null,
    val serverId: String? = null,
    val entryId: String? = null,
    val remoteUrl: String? = null,
    val authHint: String? = null,
    val transport: String = "remote",
    val note: String? = null
)
