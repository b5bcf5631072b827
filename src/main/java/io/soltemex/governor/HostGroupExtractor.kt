/*
 * Maps a regex match to the text of its first capture group.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

private object HostGroupExtractor : Function1<MatchResult, String> {
  override fun invoke(p1: MatchResult): String = p1.groupValues.get(1)
}
