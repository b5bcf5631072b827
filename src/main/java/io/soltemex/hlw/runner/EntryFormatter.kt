/*
 * Renders one JSON object entry as a "key: value" text line.
 */
package io.soltemex.hlw.runner

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

internal object EntryFormatter : (Map.Entry<String, JsonElement>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, JsonElement>): CharSequence {
        val key = entry.key
        val value = entry.value
        // Primitives give their unquoted content, so the string "x" prints as key: x, while
        // objects and arrays print as JSON text.
        val valStr = if (value is JsonPrimitive) value.content else value.toString()
        return "$key: $valStr"
    }
}

// --- Helpers ---

internal fun Map.Entry<String, Int>.format(): CharSequence = "$key=$value"
