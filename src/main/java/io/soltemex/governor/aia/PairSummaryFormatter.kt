package io.soltemex.governor.aia

import kotlin.text.take

/** Formats a pair as ` | first → second`, each side cut to 30 characters. */
internal object PairSummaryFormatter {
    /**
     * E.g. ("abc", "xyz") gives " | abc → xyz"; take counts UTF-16 chars.
     */
    fun Pair<String, String>.formatPairSummary(): String =
        " | ${first.take(30)} → ${second.take(30)}"
}
