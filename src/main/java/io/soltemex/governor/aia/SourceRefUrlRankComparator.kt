package io.soltemex.governor.aia

import io.soltemex.websource.SourceClassifier
import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * URL rank 기준 정렬: 낮은 rank가 먼저 나온다.
 * URL이 없는 소스는 rank 1로 본다.
 */
internal class SourceRefUrlRankComparator : Comparator<SourceRef> {
    /**
     * Both URLs are classified on every comparison, so sorting n refs calls classify O(n log n)
     * times.
     */
    override fun compare(a: SourceRef, b: SourceRef): Int {
        val ra = a.url?.let { SourceClassifier.instance.classify(it) } ?: 1
        val rb = b.url?.let { SourceClassifier.instance.classify(it) } ?: 1
        // Equal ranks return 0, so a stable sort such as sortedWith keeps their input order.
        return compareValues(ra, rb)
    }
}
