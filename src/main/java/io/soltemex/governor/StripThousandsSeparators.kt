/*
 * Removes every comma from the matched text, so 1,234,567 becomes 1234567, while dots and all
 * other characters are kept.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

private fun stripThousandsSeparators(m: MatchResult) = m.value.replace(",", "")
