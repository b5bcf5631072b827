/*
 * Writes a function_call_output item that pairs a tool result with its call.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

class ToolResultOutputItem(
    private val msg: LlmMessage
) {
    operator fun invoke(builder: JsonObjectBuilder) {
        builder.put("type", "function_call_output")
        // A missing id or content becomes an empty string rather than JSON null.
        builder.put("call_id", msg.toolResultId ?: "")
        builder.put("output", msg.toolResultContent ?: "")
    }
}
