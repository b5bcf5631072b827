/*
 * Adds the one string given at construction to each array builder it receives.
 */
package io.soltemex.mcp

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.add

class AddItem(private val value: String) : (JsonArrayBuilder) -> Unit {
    override fun invoke(it: JsonArrayBuilder) { it.add(value) }
}
