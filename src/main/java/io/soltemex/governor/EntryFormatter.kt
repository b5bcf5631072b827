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

    /**
     * Formats a map entry as "key→value" (repairPostBodyMissingFields); an entry a=b gives "a→b".
     */
    @JvmName("invokeText")
    operator fun invoke(e: Map.Entry<String, String>): CharSequence = "${e.key}→${e.value}"
}
