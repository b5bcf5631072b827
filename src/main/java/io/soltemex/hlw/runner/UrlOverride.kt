/*
 * Copies a JSON object's entries into a builder, writing the given string in place of an existing
 * "url" entry, and adds no "url" when the source lacks one.
 */
package io.soltemex.hlw.runner

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

/** 원본 객체를 복사하면서 "url" 항목을 주어진 url 로 교체. */
internal class UrlOverride(private val element: JsonElement, private val url: String) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        // The element must be a JsonObject, otherwise this cast throws ClassCastException.
        val map = element as Map<String, JsonElement>
        for ((key, value) in map) {
            if (key == "url") {
                builder.put("url", url)
            } else {
                builder.put(key, value)
            }
        }
    }
}
