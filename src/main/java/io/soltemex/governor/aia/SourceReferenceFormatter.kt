package io.soltemex.governor.aia

import java.net.URI

internal class SourceReferenceFormatter(
    private val editor: AiaDocumentEditor,
) : (SourceRef) -> CharSequence {
    override fun invoke(p1: SourceRef): CharSequence {
        // Null or blank parts are dropped, year wins over published, and an unparsable URL adds
        // nothing.
        val details = listOfNotNull(
            p1.authors,
            p1.journal,
            p1.url?.let { url -> editor.runCatching { URI(url).host }.getOrNull() },
            p1.year?.toString() ?: p1.published,
        ).filter { it.isNotBlank() }.joinToString(", ")
        // Example: "- [s1] Title (A. Author, Journal, 2020)", or "- [s1] Title" with no details.
        return "- [${p1.id}] ${p1.title}" + (if (details.isBlank()) "" else " ($details)")
    }
}
