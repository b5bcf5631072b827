package io.soltemex.governor.aia

import kotlin.text.MatchResult

/** Replacer that emits a `<sup data-ref="x"></sup>` element for the first captured group. */
private object SupRefReplacer {
    /**
     * The regex must have a first capturing group, or this throws.
     */
    fun format(m: MatchResult): CharSequence = """<sup data-ref="${m.groupValues[1]}"></sup>"""
}
