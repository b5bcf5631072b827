/*
 * Adds the two grant type strings, authorization_code and refresh_token, to a JSON array being
 * built.
 */
package io.soltemex.mcp

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.add

object AddGrantTypes : (JsonArrayBuilder) -> Unit {
    override fun invoke(it: JsonArrayBuilder) {
        it.add("authorization_code")
        it.add("refresh_token")
    }
}
