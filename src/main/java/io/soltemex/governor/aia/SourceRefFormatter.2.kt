package io.soltemex.governor.aia

import java.net.URI

internal object SourceRefFormatter : (SourceRef) -> CharSequence {
    override fun invoke(ref: SourceRef): CharSequence {
        // A URL that fails to parse gives no host instead of throwing.
        val host = ref.url?.let { runCatching { URI(it).host }.getOrNull() }
        val details = listOfNotNull(
            ref.authors, ref.journal, host,
            ref.year?.toString() ?: ref.published
        ).filter { it.isNotBlank() }.joinToString(", ")
        // Example: "- [3] Title (authors, journal, host, 2020)". The parentheses are omitted when
        // no detail is left.
        return "- [${ref.id}] ${ref.title}${if (details.isBlank()) "" else " ($details)"}"
    }
}
