/*
 * Turns a JSON element into a dash-prefixed list line showing its claim text.
 */
package io.soltemex.governor.aia

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

object ClaimLineFormatter : (JsonElement) -> CharSequence {
    override fun invoke(
        el: JsonElement,
    ): CharSequence {
        // Non-objects, objects without a claim and a JSON-null claim all fall back to the
        // element's JSON text.
        val claim = (el as? JsonObject)?.get("claim")?.jsonPrimitive?.contentOrNull ?: el.toString()
        return "- $claim"
    }
}
