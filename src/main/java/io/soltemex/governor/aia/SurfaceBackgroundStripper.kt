package io.soltemex.governor.aia

import kotlin.text.MatchResult
import kotlin.text.Regex

/** Drop background declarations that reference the surface token. */
private object SurfaceBackgroundStripper : (MatchResult) -> CharSequence {
    /**
     * Only the exact surface token is removed; other backgrounds stay.
     */
    override fun invoke(match: MatchResult): CharSequence =
        match.value.replace(Regex("""background:\s*var\(--aiad-surface\)\s*;?"""), "")
}
