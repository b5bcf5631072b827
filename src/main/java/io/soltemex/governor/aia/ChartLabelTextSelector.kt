/*
 * Returns the text of a JSON primitive, or an empty string for JSON null; non-primitives make
 * jsonPrimitive throw.
 */
package io.soltemex.governor.aia

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal val chartLabelContentOrEmpty: (JsonElement) -> CharSequence = { it.jsonPrimitive.contentOrNull ?: "" }
