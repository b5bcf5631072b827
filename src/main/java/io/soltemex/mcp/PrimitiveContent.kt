/*
 * Returns the text of a JSON primitive without quotes. A non-primitive element makes jsonPrimitive
 * throw.
 */
package io.soltemex.mcp

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive

object PrimitiveContent : (JsonElement) -> CharSequence {
    override fun invoke(it: JsonElement): String = it.jsonPrimitive.content
}
