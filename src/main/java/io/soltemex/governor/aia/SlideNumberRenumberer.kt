/*
 * Gives each matched element the next value of a shared counter as its data-slide number.
 */
package io.soltemex.governor.aia

import kotlin.jvm.internal.Ref
import kotlin.text.MatchResult
import kotlin.text.Regex

/**
 * Renumber `data-slide` attrs in the final HTML.
 */
internal class SlideNumberRenumberer(
    private val counter: Ref.IntRef,
) : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence {
        // The counter is incremented before use, so a counter at 0 yields data-slide="1".
        counter.element++
        return Regex("data-slide=\"\\d+\"").replace(match.value, "data-slide=\"${counter.element}\"")
    }
}
