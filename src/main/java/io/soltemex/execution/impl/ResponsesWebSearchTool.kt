/*
 * A singleton function object that, when invoked on a JSON array builder, adds one tool entry of
 * type web_search with no other fields.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject

object ResponsesWebSearchTool : (JsonArrayBuilder) -> Unit {
    override fun invoke(builder: JsonArrayBuilder) {
        // Appends a new object on each call, so two calls add two web_search entries.
        builder.addJsonObject {
            put("type", JsonPrimitive("web_search"))
        }
    }
}
