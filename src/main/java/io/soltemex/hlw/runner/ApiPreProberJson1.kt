package io.soltemex.hlw.runner

import kotlinx.serialization.json.Json

/** Lenient, compact JSON settings used for API pre-probing. */
private val probeJson = Json {
    // Fields absent from the target type are ignored instead of failing decoding.
    ignoreUnknownKeys = true
    prettyPrint = false
}
