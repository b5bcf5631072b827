/*
 * Reads the "label" field of a JSON object as text.
 */
package io.soltemex.governor.aia

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Gives an empty string for a non-object, a missing label or JSON null; a label that is an object
 * or array makes jsonPrimitive throw.
 */
internal val chartSeriesLabelOrEmpty: (JsonElement) -> CharSequence = {
    (it as? JsonObject)?.get("label")?.jsonPrimitive?.contentOrNull ?: ""
}
