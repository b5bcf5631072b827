package io.soltemex.governor.aia

/**
 * Groups strings by their own value, so eachCount tallies how often each distinct string occurs.
 */
class KeyGrouping(
    private val source: Iterable<String>,
) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String): String = element
}
