/*
 * Json builder setting that makes decoding skip keys the target class lacks.
 */
package io.soltemex.governor.aia

import kotlinx.serialization.json.JsonBuilder

internal val jsonIgnoreUnknownKeys: JsonBuilder.() -> Unit = { ignoreUnknownKeys = true }
