/*
 * Writes the string schema for a replacement fact; the description tells the model to fill it only
 * when the user replaces the fact with a new value, and otherwise to omit it.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

object ForgetFactNewContent {
    fun describeNewContent(builder: JsonObjectBuilder) {
        builder.put("type", "string")
        builder.put("description", "Only if the user is replacing the fact with a new value: the new fact to save after deleting. Otherwise omit.")
    }
}
