package io.soltemex.governor.aia

import io.soltemex.governor.DocumentChunk

/**
 * Sorts chunks by ascending index, so index 2 comes before index 5.
 */
class CountOrderComparator : kotlin.Comparator<DocumentChunk> {
    override fun compare(first: DocumentChunk, second: DocumentChunk): Int = compareValues(first.index, second.index)
}
