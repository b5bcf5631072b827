package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

/**
 * DSL-based cached system instruction text part JSON object builder.
 */
internal class GeminiCachedTextPartBuilder(
    private val systemText: String
) : (JsonObjectBuilder) -> Unit {

    override fun invoke(builder: JsonObjectBuilder) {
        // Same shape as the system text part: one text field, verbatim.
        builder.put("text", JsonPrimitive(systemText))
    }
}
