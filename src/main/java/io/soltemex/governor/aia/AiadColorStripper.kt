package io.soltemex.governor.aia

import kotlin.text.MatchResult
import kotlin.text.Regex

/** Drop color declarations pointing at --aiad tokens. */
private object AiadColorStripper : (MatchResult) -> CharSequence {
    /**
     * Only the matched text is rewritten, and a trailing semicolon goes with it.
     */
    override fun invoke(match: MatchResult): CharSequence =
        match.value.replace(Regex("""[\w-]*color:\s*var\(--aiad-[^)]*\)\s*;?"""), "")
}
