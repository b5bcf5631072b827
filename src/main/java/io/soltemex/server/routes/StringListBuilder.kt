/*
 * Copies each of the server's args strings into a JSON array as its own element.
 */
package io.soltemex.server.routes

import io.soltemex.mcp.McpServerRecord2
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.add

/**
 * args 문자열 리스트 → JSON 배열 빌드
 */
class StringListBuilder(
    private val server: McpServerRecord2
) {
    operator fun JsonArrayBuilder.invoke() {
        // List order and any duplicate entries are kept as they are.
        server.args.forEach { add(it) }
    }
}
