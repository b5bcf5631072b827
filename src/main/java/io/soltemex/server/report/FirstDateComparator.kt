package io.soltemex.server.report

import java.time.LocalDate
import kotlin.comparisons.compareValues

/** Pair 의 첫 번째 날짜 기준 비교 (null 이 앞). */
class FirstDateComparator<T> : Comparator<Pair<LocalDate?, *>> {
    /**
     * Null dates sort first; the second element is ignored.
     */
    override fun compare(o1: Pair<LocalDate?, *>, o2: Pair<LocalDate?, *>): Int = compareValues(o1.first, o2.first)
}
