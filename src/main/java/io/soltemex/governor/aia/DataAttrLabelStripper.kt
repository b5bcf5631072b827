package io.soltemex.governor.aia

import kotlin.text.MatchResult
import kotlin.text.Regex

/**
 * Strips citation markers out of the matched value (group 2):
 * `(ref-sN)`, `[ref-aN]`, `（ref-wN）` and escaped `<sup data-ref>` tags.
 */
private object DataAttrLabelStripper : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence {
        val value = match.groupValues[2]
        // Values without "ref-" skip both regex passes and come back unchanged.
        if (!value.contains("ref-")) return match.value
        val left = match.groupValues[1]
        val right = match.groupValues[3]
        val cleaned = value
            .replace(Regex("""\s*(?:\[|\(|（)\s*ref-[swa]\d+\s*(?:]|\)|）)"""), "")
            .replace(Regex("""\s*&lt;sup data-ref=(?:&quot;|')ref-[swa]\d+(?:&quot;|')&gt;&lt;/sup&gt;"""), "")
        // Groups 1 and 3 are kept as they are. For example, `Sales (ref-s1)` becomes `Sales`.
        return left + cleaned + right
    }
}
