/*
 * Summarizes one slide's HTML as its one-based position followed by its text.
 */
package io.soltemex.governor.aia

import org.jsoup.Jsoup

/**
 * Slide span plus the slide's plain text, whitespace collapsed.
 */
internal object SlideTextSummarizer : (IndexedValue<String>) -> CharSequence {
    override fun invoke(value: IndexedValue<String>): CharSequence = formatSlideSummary(value)
    fun formatSlideSummary(value: IndexedValue<String>): CharSequence {
        val index = value.index
        // The text is capped at 2000 characters after whitespace is collapsed.
        val text = Jsoup.parse(value.value).text().replace(Regex("\\s+"), " ").take(2000)
        // Both ends of the span are the same number, so index 0 gives "Slides 1-1".
        return "Slides ${index + 1}-${index + 1}: $text"
    }
}
