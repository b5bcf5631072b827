/*
 * Writes a boolean schema telling the model to set it true when the user wants a new document on a
 * new topic, including when they reject the old topic, and false when they only switch the format
 * of the same topic.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

object FreshStartSchema {
    const val DESCRIPTION = "true when the user wants a new document on a new topic instead of the previous one (including when they reject or cancel the previous topic). False when they only switch the format of the same topic."

    fun describeFreshStart(builder: JsonObjectBuilder) {
        builder.put("type", "boolean")
        builder.put("description", DESCRIPTION)
    }
}
