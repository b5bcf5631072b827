/*
 * Writes a messages array with exactly one user message, the web search prompt built from the
 * query string.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject

/** messages 배열 */
internal class WebSearchMessagesArrayBuilder(private val query: String) : (JsonArrayBuilder) -> Unit {
    override fun invoke(builder: JsonArrayBuilder) {
        builder.addJsonObject(WebSearchMessageBuilder(query))
    }
}
