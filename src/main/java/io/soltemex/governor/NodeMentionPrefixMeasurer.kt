/*
 * Skips leading whitespace, then counts the leading '#' characters, so "  ##a" gives 2.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

internal object NodeMentionPrefixMeasurer {
    fun measureNodeMentionPrefix(matchResult: MatchResult) = matchResult.value.trimStart().takeWhile { it == '#' }.length
}
