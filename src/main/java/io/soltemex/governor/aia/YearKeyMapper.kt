/*
 * Builds a key from group one times 1000, so 2023 gives 2023000.
 */
package io.soltemex.governor.aia

private val YearKeyMapper = fun(result: MatchResult): CharSequence {
    return (result.groupValues[1].toInt() * 1000).toString()
}
