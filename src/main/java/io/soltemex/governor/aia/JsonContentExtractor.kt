/*
 * Returns a JSON primitive's string content, or an empty string when it is JSON null.
 */
package io.soltemex.governor.aia

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal object JsonContentExtractor {
    fun JsonElement.extractContent(): String = jsonPrimitive.contentOrNull ?: ""
}
