/*
 * Orders files by name, descending: "b.log" sorts before "a.log".
 */
package io.soltemex.execution.impl

internal class NameDescendingComparator : Comparator<java.io.File> {
    override fun compare(a: java.io.File, b: java.io.File): Int = b.name.compareTo(a.name)
}
