package io.soltemex.governor.aia

/**
 * Pair 첫번째 요소 기준 비교기
 */
class PairFirstComparator2 : Comparator<Pair<Int, Any?>> {
    /**
     * Only first is compared, so equal indices keep input order under a stable sort.
     */
    override fun compare(a: Pair<Int, Any?>, b: Pair<Int, Any?>): Int = compareValues(a.first, b.first)
}
