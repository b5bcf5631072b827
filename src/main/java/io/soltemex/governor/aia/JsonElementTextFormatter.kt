/*
 * Renders a JSON element as plain text, giving an empty string when toPlainText returns null.
 */
package io.soltemex.governor.aia

import kotlinx.serialization.json.JsonElement

object JsonElementTextFormatter : (JsonElement) -> CharSequence {
    override fun invoke(
        el: JsonElement,
    ): CharSequence =
        AiaDocumentEditor.toPlainText(el) ?: ""
}
