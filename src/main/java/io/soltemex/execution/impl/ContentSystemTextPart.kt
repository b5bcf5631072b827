/*
 * Writes a single text part holding systemText, which must be non-null or the !! throws a
 * NullPointerException.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

internal class ContentSystemTextPart(private val systemText: String?) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("text", JsonPrimitive(systemText!!))
    }
}
