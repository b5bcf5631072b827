package io.soltemex.governor.aia

/**
 * Sorts refs by the number after "ref-s", so ref-s2 comes before ref-s10; ids with no number after
 * that prefix count as 0.
 */
class RefIdOrderComparator : kotlin.Comparator<SourceRef> {
    override fun compare(ref: SourceRef, ref1: SourceRef): Int =
        compareValues(ref.id.removePrefix("ref-s").toIntOrNull() ?: 0, ref1.id.removePrefix("ref-s").toIntOrNull() ?: 0)
}
