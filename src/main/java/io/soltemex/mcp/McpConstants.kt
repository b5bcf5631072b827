package io.soltemex.mcp

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * MCP 프로토콜 상수.
 */
object McpConstants {
    /** 최신 MCP protocol version. 문서/식별용. */
    const val LATEST_PROTOCOL_VERSION = "2026-07-28"

    /** 현재 호환 MCP protocol version. */
    const val STABLE_PROTOCOL_VERSION = "2025-11-25"

    /** 요청 _meta 로 클라이언트가 자신의 protocolVersion 을 명시하는 필드. */
    const val META_PROTOCOL_VERSION_KEY = "io.modelcontextprotocol/protocolVersion"

    /** 요청 _meta 로 클라이언트 capability 를 전달하는 필드. */
    const val META_CLIENT_CAPABILITIES_KEY = "io.modelcontextprotocol/clientCapabilities"

    /** 요청 _meta 로 클라이언트 정보(이름/버전)를 전달하는 필드. */
    const val META_CLIENT_INFO_KEY = "io.modelcontextprotocol/clientInfo"

    /** JSON-RPC Method not found. */
    const val ERROR_METHOD_NOT_FOUND = -32601

    /** JSON-RPC Invalid params (예: `_meta` 필수 필드 누락). */
    const val ERROR_INVALID_PARAMS = -32602

    /** 헤더↔바디 불일치 시 거부에 쓰는 전용 에러 코드. */
    const val ERROR_CODE_32022 = -32022

    /** 수락하는 protocol version 목록. */
    val SUPPORTED_PROTOCOL_VERSIONS = setOf(
        "2025-11-25",
        "2025-06-18",
        "2025-03-26",
        "2024-11-05",
    )

    /** 서버 정보 — name=식별자, title=사람용 표시 이름. */
    val SERVER_INFO = buildJsonObject {
        // name is the identifier, and title repeats the same value as the display name.
        put("name", "soltemex")
        put("title", "soltemex")      // 사람용 표시 이름
        // This is the server's own version string, separate from the protocol version constants
        // above.
        put("version", "2.3")
    }
}
