package io.soltemex.governor

import kotlin.text.MatchResult

// repairForeignScript's withoutParens: keeps a match whose trimmed text occurs in the input or reply, drops it otherwise.
internal class WithoutParensFilter(private val input: String, private val reply: String) : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        val trimmed = m.value.trim()
        // Returns the untrimmed match. A blank match trims to "", which every string contains, so
        // it is kept.
        return if (trimmed in input || trimmed in reply) m.value else ""
    }
}
