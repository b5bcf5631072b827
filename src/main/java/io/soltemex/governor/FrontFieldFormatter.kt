/*
 * Builds a Korean cue line with the key in corner brackets and the primitive value with hyphens
 * turned to spaces; JSON null shows as "?".
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal object FrontFieldFormatter {
    fun formatFrontField(entry: Map.Entry<String, JsonElement>) = "「${entry.key}」이면 →"+" ${(entry.value.jsonPrimitive.contentOrNull ?: "?").replace("-", " ")}"
}
