/*
 * Writes the single text part of the standalone user content built for system text, and the !!
 * needs systemText to be non-null.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

internal class SystemRoleTextPart(private val systemText: String?) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("text", JsonPrimitive(systemText!!))
    }
}
