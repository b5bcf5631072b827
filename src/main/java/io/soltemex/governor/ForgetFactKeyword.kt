/*
 * Writes the string schema for the forget keyword, asking the model to pass what the user wants
 * forgotten in their own words and language.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

object ForgetFactKeyword {
    fun describeKeyword(builder: JsonObjectBuilder) {
        builder.put("type", "string")
        builder.put("description", "What the user wants forgotten, in their own words (any language)")
    }
}
