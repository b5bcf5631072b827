/*
 * Replaces only the first regex match it is given with a fenced python block holding code; the
 * shared flag makes every later match return unchanged.
 */
package io.soltemex.governor

import kotlin.jvm.internal.Ref
import kotlin.text.MatchResult

internal class FirstCodeBlockReplacer(
    private val replaced: Ref.BooleanRef,
    private val code: String
) {
    fun replaceFirstWithCode(match: MatchResult): CharSequence =
        if (!replaced.element) {
            replaced.element = true
            "```python\n$code\n```"
        } else match.value
}
