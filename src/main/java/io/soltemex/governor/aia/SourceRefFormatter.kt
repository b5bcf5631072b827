/*
 * Renders source references as a detailed block or a one-line list entry.
 */
package io.soltemex.governor.aia

// ========== Source reference & block formatting ==========

internal object SourceRefFormatter : kotlin.jvm.functions.Function1<SourceRef, CharSequence> {
    fun formatSourceRef(r: SourceRef): CharSequence {
        // A missing url or access date leaves an empty field between the bars, while a missing
        // publish date shows "?".
        val base = "[${r.id}] ${r.title} | ${r.url ?: ""} | ${r.accessDate ?: ""} | published ${r.published ?: "?"}"
        val body = r.excerpt ?: ""
        // The page section is added only when pageText is present; with no excerpt and no page
        // text, the result is the header plus a newline.
        val extra = if (r.pageText != null) "\n--- page ---\n${r.pageText}" else ""
        return "$base\n$body$extra"
    }
    override fun invoke(ref: SourceRef): CharSequence = formatSourceRef(ref)

    /** One reference-list line: "- [3] Title (authors, journal, host, 2020)". */
    fun formatListItem(ref: SourceRef): CharSequence {
        // If the URL cannot be parsed or has no host, host is null and is dropped from the
        // details.
        val host = ref.url?.let { runCatching { java.net.URI(it).host }.getOrNull() }
        // The year takes precedence over published; blank authors or journal values are filtered
        // out, so a reference with only the year 2020 gets "(2020)".
        val details = listOfNotNull(
            ref.authors, ref.journal, host,
            ref.year?.toString() ?: ref.published
        ).filter { it.isNotBlank() }.joinToString(", ")
        // The parentheses are omitted when no detail is left.
        return "- [${ref.id}] ${ref.title}${if (details.isBlank()) "" else " ($details)"}"
    }
}
