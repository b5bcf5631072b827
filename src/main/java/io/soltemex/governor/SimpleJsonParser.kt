/*
 * Converts JSON text into nested Kotlin maps, lists and scalars. It parses the text with
 * kotlinx.serialization and then walks the element tree recursively.
 */
package io.soltemex.governor

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * SimpleJsonParser — JSON text to plain Kotlin values, for [PromptSectionStore].
 *
 * Objects become `Map<String, Any?>`, arrays `List<Any?>`, strings `String`, numbers `Long` or
 * `Double`, booleans `Boolean` and `null` stays `null`.
 */
object SimpleJsonParser {

    /** Parses [json], whose top level must be an object. */
    fun parseObject(json: String): Map<String, Any?> =
        toValue(Json.parseToJsonElement(json).jsonObject) as Map<String, Any?>

    /**
     * JsonNull is itself a JsonPrimitive, so it has to be matched before the primitive branch.
     */
    private fun toValue(element: JsonElement): Any? = when (element) {
        is JsonNull -> null
        is JsonObject -> element.mapValues { (_, v) -> toValue(v) }
        is JsonArray -> element.map { toValue(it) }
        is JsonPrimitive -> when {
            // Quoted values stay strings. Unquoted values try Boolean, then Long, then Double,
            // e.g. true, 42 and 1.5 give true, 42L and 1.5.
            element.isString -> element.content
            else -> element.booleanOrNull ?: element.longOrNull ?: element.content.toDouble()
        }
    }
}
