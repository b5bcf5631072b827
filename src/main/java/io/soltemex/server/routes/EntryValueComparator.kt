/*
 * Orders map entries by Int value, largest first, by swapping the arguments.
 */
package io.soltemex.server.routes

class EntryValueComparator : Comparator<Map.Entry<*, Int>> {
    override fun compare(a: Map.Entry<*, Int>, b: Map.Entry<*, Int>) = compareValues(b.value, a.value)
}
