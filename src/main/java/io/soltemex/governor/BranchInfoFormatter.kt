/*
 * Joins a string map entry's key and value with an arrow, as in "a→b".
 */
package io.soltemex.governor

internal object BranchInfoFormatter {
    fun formatBranchEntry(entry: Map.Entry<String, String>) = "${entry.key}→${entry.value}"
}
