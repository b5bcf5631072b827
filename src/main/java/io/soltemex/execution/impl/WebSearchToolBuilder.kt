/*
 * Writes the web_search tool definition object with a fixed type and name.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

/** web_search_20250305 tool 정의 */
internal class WebSearchToolBuilder(private val maxResults: Int) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("type", JsonPrimitive("web_search_20250305"))
        builder.put("name", JsonPrimitive("web_search"))
        // maxResults is clamped to 1..10 and sent as max_uses: 0 becomes 1, 25 becomes 10.
        builder.put("max_uses", JsonPrimitive(maxResults.coerceIn(1, 10)))
    }
}
