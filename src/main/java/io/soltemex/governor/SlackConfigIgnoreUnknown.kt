/*
 * Sets ignoreUnknownKeys on a JSON builder so decoding tolerates extra fields.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonBuilder

private fun JsonBuilder.ignoreUnknownKeys(): Unit {
    this.ignoreUnknownKeys = true
}
