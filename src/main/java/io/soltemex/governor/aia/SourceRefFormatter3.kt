package io.soltemex.governor.aia

/**
 * Formats a [SourceRef] to a [CharSequence] for appending into a [StringBuilder].
 *
 * Format: "- **id** [type] title — authors (year), journal [N citations] | url"
 */
private val formatSourceRef3 = { ref: SourceRef ->
    val sb = StringBuilder()
    sb.append("- **${ref.id}** [${ref.type}] ${ref.title}")
    if (ref.authors != null) sb.append(" — ${ref.authors}")
    if (ref.year != null) sb.append(" (${ref.year})")
    if (ref.journal != null) sb.append(", ${ref.journal}")
    if (ref.citationCount != null && ref.citationCount > 0) sb.append(" [${ref.citationCount} citations]")
    if (ref.url != null) sb.append(" | ${ref.url}")
    sb.toString()
}
