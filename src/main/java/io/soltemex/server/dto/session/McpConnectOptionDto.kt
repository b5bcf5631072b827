package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * MCP 연결 옵션.
 */
@Serializable
data class McpConnectOptionDto(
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
