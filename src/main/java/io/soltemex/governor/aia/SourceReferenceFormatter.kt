/*
 * Formats a SourceRef as a "- [id] title" bullet, adding parenthesised authors, journal, URL host
 * and year (or published text) when any are non-blank. An unparsable URL just omits the host.
 */
package io.soltemex.governor.aia

import java.net.URI

internal class SourceReferenceFormatter(
    private val editor: AiaDocumentEditor,
) : (SourceRef) -> CharSequence {
    override fun invoke(ref: SourceRef): CharSequence {
        val details = listOfNotNull(
            ref.authors,
            ref.journal,
            ref.url?.let { url -> editor.runCatching { URI(url).host }.getOrNull() },
            ref.year?.toString() ?: ref.published,
        ).filter { it.isNotBlank() }.joinToString(", ")
        return "- [${ref.id}] ${ref.title}" + (if (details.isBlank()) "" else " ($details)")
    }
}
