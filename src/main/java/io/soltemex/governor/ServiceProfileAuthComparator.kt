/*
 * Compares map entries whose keys can be any type, using only each profile's hasAuth flag.
 */
package io.soltemex.governor

/**
 * Sorts services with auth first.
 */
class ServiceProfileAuthComparator : Comparator<Map.Entry<*, ServiceProfile>> {
    /**
     * hasAuth becomes 0 and its absence 1, so entries with equal flags compare as 0 and a stable
     * sort keeps their order.
     */
    override fun compare(first: Map.Entry<*, ServiceProfile>, second: Map.Entry<*, ServiceProfile>): Int =
        compareValues(
            if (first.value.hasAuth) 0 else 1,
            if (second.value.hasAuth) 0 else 1
        )
}
