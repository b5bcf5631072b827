package io.soltemex.governor

import kotlinx.serialization.json.JsonElement

/**
 * Formats a JSON object entry as "key=value".
 */
internal object EntryFormatter : (Map.Entry<String, JsonElement>) -> CharSequence {
    /**
     * The value uses JsonElement's toString, so strings keep their quotes, as in name="x".
     */
    override fun invoke(e: Map.Entry<String, JsonElement>): CharSequence = "${e.key}=${e.value}"
}
