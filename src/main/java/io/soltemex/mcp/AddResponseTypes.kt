/*
 * Fills a JSON array builder with the single response type value, code.
 */
package io.soltemex.mcp

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.add

object AddResponseTypes : (JsonArrayBuilder) -> Unit {
    override fun invoke(it: JsonArrayBuilder) { it.add("code") }
}
