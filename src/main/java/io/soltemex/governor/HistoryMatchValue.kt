/*
 * Exposes a reference that returns a regex match's whole matched text.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

val historyMatchValue = ::_historyMatchValue

fun _historyMatchValue(m: MatchResult): String =
    m.value
