/*
 * Builds a key as group one times 1000 plus group two, so 2023 and 7 give 2023007.
 */
package io.soltemex.governor.aia

private val YearMonthKeyMapper = fun(result: MatchResult): CharSequence {
    val groups = result.groupValues
    return (groups[1].toInt() * 1000 + groups[2].toInt()).toString()
}
