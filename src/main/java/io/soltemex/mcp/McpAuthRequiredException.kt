package io.soltemex.mcp

/**
 * MCP 서버가 인증을 요구할 때 던지는 예외 — WWW-Authenticate 헤더, 리소스 메타데이터 URL, HTTP 상태.
 */
class McpAuthRequiredException(
    val wwwAuthenticate: String?,
    val resourceMetadataUrl: String?,
    val status: Int = 401
) : RuntimeException("MCP server requires authorization (HTTP $status)")
