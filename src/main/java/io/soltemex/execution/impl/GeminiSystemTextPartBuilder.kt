/*
 * Writes the system text under the "text" key of one part object; GeminiPartsBuilder and
 * GeminiSystemPartsBuilder both reuse it.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

/**
 * DSL-based system text part JSON object builder.
 */
internal class GeminiSystemTextPartBuilder(
    private val systemText: String
) : (JsonObjectBuilder) -> Unit {

    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("text", JsonPrimitive(systemText))
    }
}
