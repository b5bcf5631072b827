/*
 * Formats a JSON entry as key→content of its primitive value, writing "?" for JSON null, as in
 * "a→?".
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal object RenderEntryFormatter {
    fun formatRenderEntry(entry: Map.Entry<String, JsonElement>) = "${entry.key}→${entry.value.jsonPrimitive.contentOrNull ?: "?"}"
}
