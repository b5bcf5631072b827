package io.soltemex.governor.aia

import kotlinx.serialization.json.JsonBuilder

/**
 * Configures a Json builder to skip unknown keys instead of failing to decode.
 */
internal object JsonIgnoreUnknownConfig : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
    }
}
