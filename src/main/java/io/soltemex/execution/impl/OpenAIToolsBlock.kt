/*
 * Adds one function-type tool entry to a JSON array for each request tool, carrying its name and
 * description. The inputSchema is inserted unchanged as the parameters element. A null tools list
 * adds nothing.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.putJsonObject

internal class OpenAIToolsBlock(
    private val request: LlmRequest,
) : (kotlinx.serialization.json.JsonArrayBuilder) -> Unit {
    override fun invoke(builder: kotlinx.serialization.json.JsonArrayBuilder) {
        request.tools.orEmpty().forEach { tool ->
            builder.addJsonObject {
                put("type", kotlinx.serialization.json.JsonPrimitive("function"))
                putJsonObject("function") {
                    put("name", kotlinx.serialization.json.JsonPrimitive(tool.name))
                    put("description", kotlinx.serialization.json.JsonPrimitive(tool.description))
                    put("parameters", tool.inputSchema)
                }
            }
        }
    }
}
