/*
 * Configures Json parsing to skip unknown keys and accept trailing commas.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonBuilder

private object JsonSettings : (JsonBuilder) -> Unit {
    override fun invoke(b: JsonBuilder) { b.ignoreUnknownKeys = true; b.allowTrailingComma = true }
}
