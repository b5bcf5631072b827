/*
 * Looks up the memory entry whose key equals a regex match's full matched text.
 */
package io.soltemex.governor

import io.soltemex.memory.MemoryEntry
import kotlin.text.MatchResult

private class MatchingEntryFinder(
    private val keys: List<String>,
    private val entries: List<MemoryEntry>,
) : (MatchResult) -> MemoryEntry? {
    override fun invoke(
        m: MatchResult,
    ): MemoryEntry? {
        // keys and entries are parallel lists, and a duplicate key resolves to its first index.
        val idx = keys.indexOf(element = m.value)
        return if (idx >= 0) entries[idx] else null
    }
}
