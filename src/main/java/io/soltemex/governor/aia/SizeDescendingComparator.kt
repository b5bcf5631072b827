package io.soltemex.governor.aia

import java.util.Comparator

// Orders map entries by the size of their list value, largest first.
class SizeDescendingComparator<T : Any> : Comparator<MutableMap.MutableEntry<T, MutableList<SlidePlace>?>?> {
    /**
     * Arguments are swapped for descending order; a null entry or value throws
     * NullPointerException.
     */
    override fun compare(o1: MutableMap.MutableEntry<T, MutableList<SlidePlace>?>?, o2: MutableMap.MutableEntry<T, MutableList<SlidePlace>?>?): Int = compareValues(o2!!.value!!.size, o1!!.value!!.size)
}
