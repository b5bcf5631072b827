/*
 * Renders an element's "values" field as JSON text; a non-object or a missing field gives an empty
 * string.
 */
package io.soltemex.governor.aia

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

private object ValuesToString : (JsonElement) -> CharSequence {
    override fun invoke(it: JsonElement): CharSequence = (it as? JsonObject)?.get("values")?.toString().orEmpty()
}
