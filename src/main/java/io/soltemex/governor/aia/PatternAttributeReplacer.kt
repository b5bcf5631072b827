/*
 * Adds data-pattern to matched tags lacking data-bg or data-pattern, counting each addition in the
 * shared counter.
 */
package io.soltemex.governor.aia

import kotlin.jvm.internal.Ref

internal class PatternAttributeReplacer(
    private val taggedCount: Ref.IntRef,
    private val pattern: String,
) : (MatchResult) -> CharSequence {
    /**
     * The match's last character is replaced, so <div> becomes <div data-pattern="x">.
     */
    override fun invoke(m: MatchResult): CharSequence =
        if ("data-bg=" in m.value || "data-pattern" in m.value) m.value
        else {
            // Counts the tags that received the pattern attribute.
            taggedCount.element++
            m.value.dropLast(1) + " data-pattern=\"$pattern\">"
        }
}
