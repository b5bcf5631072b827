package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder

/** Explicitly-cached single text block. */
internal fun buildCachedTextContent(text: String): (JsonArrayBuilder.() -> Unit) = {
    addCachedText(text, marker = true)
}
