/*
 * Rewrites a matched JSON pair to keep its key from group 1 and set the value to "***", so a key
 * named token becomes "token":"***".
 */
package io.soltemex.governor

import kotlin.text.MatchResult

private fun maskJsonValue(m: MatchResult) = "\"${m.groupValues[1]}\":\"***\""
