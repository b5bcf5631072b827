/*
 * Writes one function_call item describing a single tool use.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

class FunctionCallItem(
    private val tu: ToolUseBlock
) {
    operator fun invoke(builder: JsonObjectBuilder) {
        builder.put("type", "function_call")
        builder.put("id", tu.id)
        // The same tool-use id fills both id and call_id, so a later function_call_output can
        // match it by call_id.
        builder.put("call_id", tu.id)
        builder.put("name", tu.name)
        // Arguments is the toString() text of the input, not a nested JSON object.
        builder.put("arguments", tu.input.toString())
    }
}
