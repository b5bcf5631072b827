/*
 * Replaces a regex match with as many spaces, keeping text offsets unchanged.
 */
package io.soltemex.governor

object BlankOut {
    operator fun invoke(result: MatchResult): CharSequence = " ".repeat(result.value.length)
}
