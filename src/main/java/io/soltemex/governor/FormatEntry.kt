/*
 * Renders one JSON object entry as "key: value", using the primitive's raw content so strings
 * appear unquoted.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive

// "Key: value"
private object FormatEntry : (Map.Entry<String, JsonElement>) -> CharSequence {
    /**
     * A nested object or array value makes jsonPrimitive throw.
     */
    override fun invoke(it: Map.Entry<String, JsonElement>): CharSequence =
        "${it.key}: ${it.value.jsonPrimitive.content}"
}
