/*
 * Formats sources as text: an instance turns a source id into a header plus excerpt and page text,
 * and the companion renders a JSON source summary line.
 */
package io.soltemex.governor.aia

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class SourceLineFormatter(private val map: Map<String, SourceRef>) : (String) -> CharSequence {
    override fun invoke(
        id: String,
    ): CharSequence {
        // The id must be in the map; otherwise this throws.
        val s = map[id]!!
        val header = "[$id] ${s.title.take(120)}${s.published?.let { " (published $it)" } ?: ""}"
        // Blank excerpts are dropped; the joined body is capped at 3000 characters.
        val body = listOfNotNull(
            s.excerpt?.takeIf { it.isNotBlank() },
            s.pageText?.let { "Page text: $it" },
        ).joinToString("\n").take(3000)
        return "$header\n$body"
    }

    internal companion object {

        fun formatSource(obj: JsonObject): CharSequence {
            val id = obj["id"]?.jsonPrimitive?.contentOrNull
            val title = obj["title"]?.jsonPrimitive?.contentOrNull ?: ""
            val brief = obj["brief"]?.jsonPrimitive?.contentOrNull ?: ""
            return "$id: $title — ${brief.take(160)}"
        }
    }
}
