package io.soltemex.governor.aia

/**
 * Orders map entries by the size of their list value, largest first.
 */
class ListSizeComparator<T> : Comparator<Map.Entry<T, List<*>>> {
    /**
     * Arguments are swapped so larger lists sort first; equal sizes return zero.
     */
    override fun compare(a: Map.Entry<T, List<*>>, b: Map.Entry<T, List<*>>): Int = compareValues(b.value.size, a.value.size)
}
