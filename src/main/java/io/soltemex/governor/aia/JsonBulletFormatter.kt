package io.soltemex.governor.aia

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Formats a [JsonElement] as a bullet line: "- " plus the primitive content or
 * the element's string form.
 */
private val formatJsonBullet: (JsonElement) -> CharSequence = { element: JsonElement ->
    "- " + ((element as? JsonPrimitive)?.contentOrNull ?: element.toString())
}
