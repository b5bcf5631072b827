/*
 * Parses matched text, minus commas, as a number times 100, rounded. For example, "1,234.5" gives
 * 123450, and non-numbers give null.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

fun parseScaledNumber(result: MatchResult): Long? =
    result.value.replace(",", "").toDoubleOrNull()?.let { Math.round(it * 100) }

val TableRowNumberParser: (MatchResult) -> Long? = ::parseScaledNumber
