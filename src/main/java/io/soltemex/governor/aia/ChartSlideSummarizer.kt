/*
 * Builds a one-line summary for a slide, looking up the slide's HTML in slides by the value's
 * index, while the value itself serves only as the line's label. Each element carrying a
 * data-chart JSON attribute becomes a bracketed note of its dataset labels and first four category
 * labels. For example, {"labels":["A","B"],"datasets":[{"label":"X"}]} gives "[X | A, B]".
 */
package io.soltemex.governor.aia

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jsoup.Jsoup

/** One slide's plain text plus a compact line per chart found in it. */
internal class ChartSlideSummarizer(
    private val slides: List<String>,
    private val editor: AiaDocumentEditor
) : (IndexedValue<String>) -> CharSequence {
    override fun invoke(value: IndexedValue<String>): CharSequence = describePage(value)
    fun describePage(value: IndexedValue<String>): CharSequence {
        val index = value.index
        val raw = value.value
        // An index past the end of slides leaves doc null, so the result is just "raw: " with no
        // text and no charts.
        val doc = slides.getOrNull(index)?.let { Jsoup.parse(it) }
        // Collapses all whitespace runs to single spaces, then caps the text at 400 characters.
        val text = doc?.text()?.replace(Regex("\\s+"), " ")?.take(400).orEmpty()
        val charts = doc?.select("[data-chart]")?.toList()?.mapNotNull { el ->
            runCatching { Json.parseToJsonElement(el.attr("data-chart")).jsonObject.let { spec ->
                val labels = spec["labels"]?.jsonArray?.take(4)?.joinToString(", ") { it.jsonPrimitive.content }.orEmpty()
                val series = spec["datasets"]?.jsonArray?.joinToString(", ") { it.jsonObject["label"]?.jsonPrimitive?.content.orEmpty() }.orEmpty()
                "[$series | $labels]"
            } }.getOrNull()
        }.orEmpty()
        // The charts line is added only when at least one chart parsed.
        val chartNote = if (charts.isEmpty()) "" else "\n   charts: ${charts.joinToString(" ")}"
        return "$raw: $text$chartNote"
    }
}
