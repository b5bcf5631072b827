/*
 * Builds a content object that carries system text as its own message, with the role fixed to user
 * and a one-element parts array.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.putJsonArray

internal class SystemUserContent(private val systemText: String?) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("role", JsonPrimitive("user"))
        builder.putJsonArray("parts", SystemTextPartsBuilder(systemText))
    }
}
