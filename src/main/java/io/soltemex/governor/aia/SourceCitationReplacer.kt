package io.soltemex.governor.aia

import java.net.URI
import kotlin.jvm.internal.Ref
import kotlin.text.MatchResult

/**
 * Replaces a matched source ID with a `"source": "..."` entry.
 *
 * The display text is the journal (or, when missing or blank, the URL host
 * without `www.`) joined with the title truncated to 80 chars.
 * Double quotes in the text become single quotes.
 */
internal class SourceCitationReplacer(
    private val sourceMap: Map<String, SourceRef>,
    private val counter: Ref.IntRef,
    private val editor: AiaDocumentEditor,
) : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence {
        // An unknown ID keeps the matched text unchanged and is not counted.
        val ref = sourceMap[match.groupValues[1]] ?: return match.value
        // A URL that fails to parse, or has no host, contributes no host part.
        val host = ref.url?.let { url ->
            editor.runCatching { URI(url).host?.removePrefix("www.") }.getOrNull()
        }
        // With a blank journal and no host, only the title remains, e.g. "source": "Some Title".
        val label = listOfNotNull(
            ref.journal?.takeIf { it.isNotBlank() } ?: host,
            ref.title.take(80),
        ).joinToString(" \u2014 ").replace("\"", "'")
        // Counts only IDs that were actually replaced.
        counter.element++
        return "\"source\": \"$label\""
    }
}
