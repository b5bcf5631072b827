/*
 * Orders string pairs by the length of the first string, longest first, because the arguments are
 * compared in swapped order.
 */
package io.soltemex.governor.aia

internal class PairLengthComparator<T> : Comparator<Pair<String, String>> {
    override fun compare(o: Pair<String, String>, o1: Pair<String, String>): Int =
        compareValues(o1.first.length, o.first.length)
}
