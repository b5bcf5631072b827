/*
 * Writes the names of the server's env entries, without their values, into a JSON array.
 */
package io.soltemex.server.routes

import io.soltemex.mcp.McpServerRecord2
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.add

/**
 * env 키 리스트 → JSON 배열 빌드
 */
class OptionKeysBuilder(
    private val server: McpServerRecord2
) {
    operator fun JsonArrayBuilder.invoke() {
        // Order follows the map's key iteration; an empty env adds nothing.
        server.env.keys.forEach { add(it) }
    }
}
