/*
 * Formats a SourceRef as its id and url, a 120-char title and a 500-char page start, falling back
 * to excerpt, with whitespace collapsed.
 */
package io.soltemex.governor.aia

import kotlin.text.Regex

private object SourceRefSummary : (SourceRef) -> CharSequence {
    override fun invoke(s: SourceRef): CharSequence =
        run {
            "[${s.id}] ${s.url}\nTitle: ${s.title.take(120)}\nPage start: ${(s.pageText ?: s.excerpt ?: "").take(500).replace(Regex("""\s+"""), " ")}"
        }
}
