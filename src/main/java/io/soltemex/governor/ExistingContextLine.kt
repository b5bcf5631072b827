/*
 * Formats a memory entry as a dash line with its title and the first 80 characters of its content.
 */
package io.soltemex.governor

import io.soltemex.memory.MemoryEntry

fun describeEntry(entry: MemoryEntry): CharSequence = "- ${entry.title}: ${entry.content.take(80)}"

val ExistingContextLine: (MemoryEntry) -> CharSequence = ::describeEntry
