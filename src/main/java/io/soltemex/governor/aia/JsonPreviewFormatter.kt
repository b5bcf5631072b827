package io.soltemex.governor.aia

import kotlinx.serialization.json.JsonElement

/**
 * Renders the element as JSON text and keeps only its first 300 characters.
 */
internal object JsonPreviewFormatter : (JsonElement) -> CharSequence {
    override fun invoke(element: JsonElement): CharSequence = element.toString().take(300)
}
