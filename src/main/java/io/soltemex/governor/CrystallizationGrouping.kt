/*
 * Groups each string under itself as key, so eachCount() tallies repeats of each string.
 */
package io.soltemex.governor

private class CrystallizationGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String): String = element
}
