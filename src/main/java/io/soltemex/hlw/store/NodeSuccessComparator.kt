/*
 * Ranks entries for sorting, larger successCount first, with equal counts returning zero.
 */
package io.soltemex.hlw.store

/**
 * successCount 내림차순 Comparator
 */
class NodeSuccessComparator : Comparator<NodeLibraryEntry2> {
    override fun compare(a: NodeLibraryEntry2, b: NodeLibraryEntry2): Int {
        // Comparing b against a reverses the order, so a=5 and b=2 returns negative and 5 sorts
        // first.
        return b.successCount.compareTo(a.successCount)
    }
}
