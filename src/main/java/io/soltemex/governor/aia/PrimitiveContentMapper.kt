/*
 * Gives a JSON primitive's content text; objects and arrays, which make jsonPrimitive throw, give
 * empty text.
 */
package io.soltemex.governor.aia

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive

internal object PrimitiveContentMapper {

    fun contentOf(element: JsonElement): CharSequence =
        try {
            element.jsonPrimitive.content
        } catch (_: Exception) {
            ""
        }
}
