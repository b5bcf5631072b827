/*
 * Returns a match's first capture group, lowercased with Locale.ROOT so the default locale has no
 * effect.
 */
package io.soltemex.governor

import java.util.Locale
import kotlin.text.MatchResult

private object LowerTitleExtractor : Function1<MatchResult, String> {
  override fun invoke(p1: MatchResult): String = p1.groupValues.get(1).lowercase(Locale.ROOT)
}
