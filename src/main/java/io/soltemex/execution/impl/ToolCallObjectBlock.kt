package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

/**
 * Function block writing a function object that names the given tool.
 */
internal class ToolCallObjectBlock(
    private val toolName: String
) : (JsonObjectBuilder) -> Unit {

    /**
     * Writes only type and name; the name is not checked against the request's tools.
     */
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("type", "function")
        builder.put("name", toolName)
    }
}
