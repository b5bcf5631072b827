/*
 * Joins a string map entry as key, arrow and value, so "n1"/"n2" gives "n1→n2".
 */
package io.soltemex.governor

internal object NodeEntryFormatter {
    fun formatNodeEntry(entry: Map.Entry<String, String>) = "${entry.key}→${entry.value}"
}
