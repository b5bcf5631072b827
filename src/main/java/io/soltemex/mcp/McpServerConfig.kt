package io.soltemex.mcp

/**
 * 서버 설정
 */
data class McpServerConfig(
    val id: String,
    val name: String,
    val transport: McpTransportType,
    // HTTP
    val url: String? = null,
    val headers: Map<String, String> = emptyMap(),
    // Stdio
    val command: String? = null,
    val args: List<String> = emptyList(),
    val env: Map<String, String> = emptyMap(),
    val workingDir: String? = null
)
