package io.soltemex.server.routes

import kotlinx.serialization.json.JsonBuilder

/** Json builder settings: ignore unknown keys, encode defaults, pretty print. */
internal object JsonConfigurer : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        // Unknown keys are tolerated so extra input fields do not fail decoding.
        builder.ignoreUnknownKeys = true
        builder.encodeDefaults = true
        builder.prettyPrint = true
    }
}
