/*
 * Exposes a reference that returns a regex match's whole matched text.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

val matchYear = ::_yearMatchValue

fun _yearMatchValue(m: MatchResult): String =
    m.value
