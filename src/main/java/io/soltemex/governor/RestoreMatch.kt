/*
 * Returns the parts entry at the index captured between the U+E000 and U+E001 placeholder
 * characters.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

internal class RestoreMatch(private val parts: List<String>) : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence = parts[m.groupValues[1].toInt()]
}
