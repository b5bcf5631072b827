/*
 * Adds no properties, so a schema built with it takes no parameters.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder

object ListMemoriesParameters {
    fun JsonObjectBuilder.describeListMemoriesParameters() {
    }
}
