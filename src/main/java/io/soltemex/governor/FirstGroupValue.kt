package io.soltemex.governor

/**
 * Needs at least one capture group; an unmatched optional group gives "".
 */
private val FirstGroupValue = { m: kotlin.text.MatchResult -> m.groupValues[1] }
