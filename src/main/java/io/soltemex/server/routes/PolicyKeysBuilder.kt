/*
 * Writes the names of the server's headers, without their values, into a JSON array.
 */
package io.soltemex.server.routes

import io.soltemex.mcp.McpServerRecord2
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.add

/**
 * headers 키 리스트 → JSON 배열 빌드
 */
class PolicyKeysBuilder(
    private val server: McpServerRecord2
) {
    operator fun JsonArrayBuilder.invoke() {
        // Order follows the map's key iteration; an empty header map adds nothing.
        server.headers.keys.forEach { add(it) }
    }
}
