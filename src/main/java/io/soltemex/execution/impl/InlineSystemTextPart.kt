/*
 * Writes the text part used when system text is inlined into the first user message, and
 * systemText must be non-null.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

internal class InlineSystemTextPart(private val systemText: String?) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("text", JsonPrimitive(systemText!!))
    }
}
