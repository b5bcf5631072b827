/*
 * Yields the whole matched text of a regex match, not a capture group.
 */
package io.soltemex.governor

private val MatchValueOf = { m: kotlin.text.MatchResult -> m.value }
