package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonBuilder

/**
 * Lenient JSON configuration that ignores unknown keys.
 */
internal object LenientJsonConfig : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        // Extra fields in incoming JSON are skipped instead of failing decoding.
        builder.ignoreUnknownKeys = true
    }
}
