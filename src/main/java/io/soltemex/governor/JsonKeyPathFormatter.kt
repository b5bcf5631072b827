/*
 * Turns each key of a JSON object into a hint string. Keys that hold an object, or an array whose
 * first element is an object, expand one level through ConversationalGovernor.jsonKeyHint.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

// Expands one nested level of keys for child objects and arrays of objects.
internal class JsonKeyPathFormatter(
    private val obj: JsonObject,
    private val depth: Int
) : (String) -> CharSequence {
    override fun invoke(key: String): CharSequence {
        val value = obj[key]
        return when {
            // Only depth 0 expands, and the nested calls pass depth + 1, so the recursion stops
            // after one level. A missing key gives null and falls through to the bare key.
            depth < 1 && value is JsonArray && value.isNotEmpty() -> {
                // Only the first element is checked, so an array of scalars or an array led by a
                // non-object stays as the bare key.
                val first = value[0]
                if (first is JsonObject) {
                    "$key[].{${ConversationalGovernor.jsonKeyHint(first, depth + 1)}}"
                } else key
            }
            // A child object renders as "key.{…}", and arrays of objects render as "key[].{…}".
            depth < 1 && value is JsonObject ->
                "$key.{${ConversationalGovernor.jsonKeyHint(value, depth + 1)}}"
            else -> key
        }
    }
}
