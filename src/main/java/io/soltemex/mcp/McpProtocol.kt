/*
 * Holds the fixed values for talking MCP: protocol version strings, namespaced meta keys for
 * request parameters, JSON-RPC error codes and the client identity object.
 */
package io.soltemex.mcp

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * MCP 프로토콜 상수·형상 정의.
 */
object McpProtocol {

    const val MODERN_VERSION = "2026-07-28"
    const val LEGACY_VERSION = "2025-11-25"
    /**
     * LEGACY_VERSION is itself the first entry here, so it is always in this set of accepted
     * versions.
     */
    val LEGACY_ACCEPTED = setOf("2025-11-25", "2025-06-18", "2025-03-26", "2024-11-05")

    // 요청 메타 파라미터 키
    const val META_PROTOCOL_VERSION = "io.modelcontextprotocol/protocolVersion"
    const val META_CLIENT_CAPABILITIES = "io.modelcontextprotocol/clientCapabilities"
    const val META_CLIENT_INFO = "io.modelcontextprotocol/clientInfo"

    // JSON-RPC 에러 코드
    const val ERR_METHOD_NOT_FOUND = -32601
    const val ERR_INVALID_PARAMS = -32602
    /**
     * Falls in the JSON-RPC range -32099 to -32000, which is reserved for implementation-defined
     * server errors.
     */
    const val ERR_UNSUPPORTED_PROTOCOL_VERSION = -32022

    /**
     * Built once when the object is first used; each put stores a string, so even the version
     * field is a JSON string.
     */
    val CLIENT_INFO: JsonObject = buildJsonObject {
        put("name", "soltemex")
        put("title", "soltemex")
        put("version", "2.3")
    }
}
