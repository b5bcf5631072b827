/*
 * Fills a JSON array with one function-typed object per tool in the request, copying each tool's
 * name, description and input schema.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.put

internal class ToolsArrayBlock(
    private val request: LlmRequest
) : (JsonArrayBuilder) -> Unit {

    override fun invoke(builder: JsonArrayBuilder) {
        // A null tool list leaves the array empty instead of failing.
        request.tools.orEmpty().forEach { tool ->
            builder.addJsonObject {
                put("type", "function")
                put("name", tool.name)
                put("description", tool.description)
                put("parameters", tool.inputSchema)
            }
        }
    }
}
