package io.soltemex.governor.aia

import kotlinx.serialization.json.JsonBuilder

/**
 * Applies the same setting, so decoding skips input keys that the target class does not declare.
 */
internal object JsonIgnoreUnknownConfig2 : (JsonBuilder) -> Unit {
        override fun invoke(builder: JsonBuilder) {
            builder.ignoreUnknownKeys = true
        }
    }
