/*
 * Orders pairs by their Double second value, highest first.
 */
package io.soltemex.governor.aia

class ScoreComparator<T> : Comparator<Pair<T, Double>> {
    override fun compare(
        left: Pair<T, Double>,
        right: Pair<T, Double>
    ): Int = compareValues(right.second, left.second)
}
