/*
 * Returns matched text without commas, so "1,234" becomes "1234".
 */
package io.soltemex.governor

import kotlin.text.MatchResult

val stripCommas = ::_stripCommas

fun _stripCommas(m: MatchResult): String =
    m.value.replace(",", "")
