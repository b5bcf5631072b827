package io.soltemex.governor

import kotlin.text.MatchResult

internal class ProtectMatch(
    private val text: String,
    private val other: String,
    private val parts: MutableList<String>
) : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        val k = m.value
        // A one-character match is protected only when found in text, never in other.
        if (k in text || (k.length >= 2 && k in other)) {
            // The placeholder holds the part's index: the first protected match becomes U+E000 0
            // U+E001.
            parts.add(k); return "\ue000${parts.size - 1}\ue001"
        }
        return k
    }
}
