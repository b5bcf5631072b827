/*
 * Json settings for SSE payloads: properties left at their defaults are not encoded.
 */
package io.soltemex.server.routes

import kotlinx.serialization.json.JsonBuilder

internal val SseJsonConfigurer: JsonBuilder.() -> Unit = {
    encodeDefaults = false
}
