/*
 * Sets a Json builder to skip unknown keys and to accept lenient, non-strict input.
 */
package io.soltemex.governor.aia

import kotlinx.serialization.json.JsonBuilder

object JsonConfigurer {
    fun configure(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.isLenient = true
    }
}
