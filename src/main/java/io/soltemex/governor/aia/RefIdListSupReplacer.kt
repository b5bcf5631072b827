/*
 * Expands a matched ref-id list into adjacent sup tags, one for each ref-s, ref-w or ref-a id in
 * group one, in order; if there is no such id, the result is empty text.
 */
package io.soltemex.governor.aia

import kotlin.text.MatchResult

/**
 * "(ref_ids: ref-s23, ref-s24)" → "<sup data-ref="ref-s23"></sup><sup data-ref="ref-s24"></sup>"
 */
internal object RefIdListSupReplacer {
    fun replaceRefIdList(match: MatchResult): CharSequence =
        Regex("""ref-[swa]\d+""").findAll(match.groupValues[1])
            .joinToString("") { RefMatchSupFormatter.formatRefMatch(it) }
}
