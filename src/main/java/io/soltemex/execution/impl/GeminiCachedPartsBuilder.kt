/*
 * Adds exactly one object, built by GeminiCachedTextPartBuilder from the system text, so the
 * cached parts array always has one element.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject

/**
 * DSL-based cached system instruction parts JSON array builder.
 */
internal class GeminiCachedPartsBuilder(
    private val systemText: String
) : (JsonArrayBuilder) -> Unit {

    override fun invoke(builder: JsonArrayBuilder) {
        builder.addJsonObject(GeminiCachedTextPartBuilder(systemText))
    }
}
