/*
 * Fills a functionCall body with the tool's name and its input, which is placed as a JSON element
 * rather than a string.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

internal class FunctionCallBody(private val tu: ToolUseBlock) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("name", JsonPrimitive(tu.name))
        builder.put("args", tu.input)
    }
}
