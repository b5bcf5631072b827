/*
 * Returns a regex match's text with trailing periods and commas stripped, so "3.5.," becomes
 * "3.5".
 */
package io.soltemex.governor.aia

import kotlin.text.MatchResult

internal object SortedNumberMapper : (MatchResult) -> String {
    override fun invoke(result: MatchResult): String = result.value.trimEnd('.', ',')
}
