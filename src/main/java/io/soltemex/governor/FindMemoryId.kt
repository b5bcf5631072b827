/*
 * Builds a match mapper that finds the matched text in ids and returns the id of the entry at the
 * same index in hits, so the two lists must line up.
 */
package io.soltemex.governor

import io.soltemex.memory.MemoryEntry
import kotlin.text.MatchResult

private fun findMemoryId(ids: List<String>, hits: List<MemoryEntry>) = fun(m: MatchResult): Long? {
  val i = ids.indexOf(m.value)
  // indexOf picks the first of any duplicate ids, and text not in ids maps to null.
  return if (i >= 0) hits[i].id else null
}
