/*
 * Returns a match's first capture group; patterns without one throw.
 */
package io.soltemex.governor

object RawPathsGroup {
    operator fun invoke(result: MatchResult): String = result.groupValues[1]
}
