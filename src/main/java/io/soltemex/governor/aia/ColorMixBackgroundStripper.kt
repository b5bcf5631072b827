/*
 * Removes each `background:color-mix(...)` declaration that uses a --aiad- variable from a match,
 * with any trailing semicolon.
 */
package io.soltemex.governor.aia

import kotlin.text.MatchResult
import kotlin.text.Regex

/** Drop `background:color-mix(... var(--aiad-*) ...)` tails. */
private object ColorMixBackgroundStripper : (MatchResult) -> CharSequence {
    /**
     * Matches without such a declaration pass through unchanged.
     */
    override fun invoke(match: MatchResult): CharSequence =
        match.value.replace(Regex("""background:\s*color-mix\([^)]*var\(--aiad-[^)]*\)[^)]*\)\s*;?"""), "")
}
