/*
 * Renders one JSON element as a bullet line.
 */
package io.soltemex.governor.aia

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// ========== JsonElement bullet formatter ==========

internal object JsonElementFormatter : kotlin.jvm.functions.Function1<JsonElement, CharSequence> {
    /**
     * A string primitive shows its content without quotes; JsonNull has no content and falls back
     * to toString, giving "- null".
     */
    fun formatJsonElement(e: JsonElement): CharSequence = "- ${(e as? JsonPrimitive)?.contentOrNull ?: e.toString()}"
    override fun invoke(element: JsonElement): CharSequence = formatJsonElement(element)
}
