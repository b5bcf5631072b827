/*
 * Writes a string property schema whose Korean description asks for the content of a fact to
 * remember.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

object FactContent {
    fun JsonObjectBuilder.describeFactContent() {
        put("type", "string")
        put("description", "기억할 사실의 내용")
    }
}
