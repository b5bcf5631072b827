/*
 * Makes the JSON parser skip fields that match no property instead of failing.
 */
package io.soltemex.mcp

import kotlinx.serialization.json.JsonBuilder

object ConfigureJson : (JsonBuilder) -> Unit {
    override fun invoke(it: JsonBuilder) { it.ignoreUnknownKeys = true }
}
