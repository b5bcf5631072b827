/*
 * Writes a boolean property schema telling the model to set it true only when the user wants to
 * change the document just completed.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

object EditExistingSchema {
    const val DESCRIPTION = "true when the user wants to change the document that was just completed (add, remove, reword, restyle part of it). Not for sending, attaching, or asking about it."

    fun describeEditExisting(builder: JsonObjectBuilder) {
        builder.put("type", "boolean")
        builder.put("description", DESCRIPTION)
    }
}
