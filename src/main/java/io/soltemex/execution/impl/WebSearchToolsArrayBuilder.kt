/*
 * Writes a tools array holding only the web_search tool, passing maxResults through unclamped;
 * WebSearchToolBuilder does the clamping.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject

/** tools 배열 (web_search tool 하나) */
internal class WebSearchToolsArrayBuilder(private val maxResults: Int) : (JsonArrayBuilder) -> Unit {
    override fun invoke(builder: JsonArrayBuilder) {
        builder.addJsonObject(WebSearchToolBuilder(maxResults))
    }
}
