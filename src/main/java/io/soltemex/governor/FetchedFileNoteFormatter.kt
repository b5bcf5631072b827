/*
 * Renders a map entry as one note line: the key, an arrow, then the value.
 */
package io.soltemex.governor

fun formatMapEntry(entry: Map.Entry<String, String>): CharSequence = "${entry.key} ← ${entry.value}"

val FetchedFileNoteFormatter: (Map.Entry<String, String>) -> CharSequence = ::formatMapEntry
