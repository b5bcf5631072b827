/*
 * Returns the matched text with leading and trailing whitespace removed.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

private val trimmedMatch: MatchResult.() -> String = { value.trim() }
