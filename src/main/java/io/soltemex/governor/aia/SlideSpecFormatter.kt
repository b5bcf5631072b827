/*
 * Renders one slide spec JSON object as a one-line summary for verification prompts.
 */
package io.soltemex.governor.aia

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Formatter for a slide spec element. */
internal object SlideSpecFormatter {
    /**
     * jsonObject throws if el is not a JSON object.
     */
    fun format(el: JsonElement): CharSequence {
        val obj = el.jsonObject
        val num = obj["slide_number"]?.jsonPrimitive?.contentOrNull
        val type = obj["slide_type"]?.jsonPrimitive?.contentOrNull
        val brief = obj["content_brief"]?.jsonPrimitive?.contentOrNull?.take(200) ?: ""
        // A missing number or type prints as "null" because the nullable strings are interpolated
        // directly.
        return "Slide $num: $type — $brief"
    }
}
