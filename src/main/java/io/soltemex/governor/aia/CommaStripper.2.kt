package io.soltemex.governor.aia

import kotlin.text.MatchResult

private object CommaStripper {
    /**
     * Turns a matched "1,234,567" into "1234567"; all other characters stay.
     */
    fun stripCommas(it: MatchResult): String = it.value.replace(",", "")
}
