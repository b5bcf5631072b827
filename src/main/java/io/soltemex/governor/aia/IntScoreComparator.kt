/*
 * Orders pairs by their Int second value, highest first.
 */
package io.soltemex.governor.aia

class IntScoreComparator<T> : Comparator<Pair<T, Int>> {
    override fun compare(
        left: Pair<T, Int>,
        right: Pair<T, Int>
    ): Int = compareValues(right.second, left.second)
}
