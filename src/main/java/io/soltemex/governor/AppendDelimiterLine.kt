/*
 * Builds a regex replacement that emits the delimiter, a newline, and then the match's first
 * captured group.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

private fun appendDelimiterLine(delim: String): (MatchResult).() -> CharSequence =
    { "$delim\n${groupValues[1]}" }
