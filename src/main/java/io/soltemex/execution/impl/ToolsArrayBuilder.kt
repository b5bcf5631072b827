/*
 * Writes one tool object per entry of request.tools, in list order; a null tool list yields an
 * empty array rather than failing.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject

/** tools 배열 */
internal class ToolsArrayBuilder(private val request: LlmRequest) : (JsonArrayBuilder) -> Unit {
    override fun invoke(builder: JsonArrayBuilder) {
        for (tool in request.tools.orEmpty()) {
            builder.addJsonObject(ToolDefinitionBuilder(tool))
        }
    }
}
