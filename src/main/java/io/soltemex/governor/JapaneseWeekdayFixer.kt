/*
 * Regex replacement that checks a written Japanese weekday against the date in the match and
 * rewrites it when it is wrong. The groups are year, month, day, an unused fourth group and the
 * weekday name, and an empty year falls back to defaultYear.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

class JapaneseWeekdayFixer(
    private val defaultYear: Int,
    private val weekdayNames: List<String>,
    private val governor: ConversationalGovernor
) : (MatchResult) -> CharSequence {
    override fun invoke(result: MatchResult): CharSequence {
        val (yearStr, monthStr, dayStr, _, written) = result.destructured
        val year = yearStr.toIntOrNull() ?: defaultYear
        // When resolveDayOfWeek yields null, the match is left untouched.
        val dow = resolveDayOfWeek(governor, year, monthStr.toInt(), dayStr.toInt())
            ?: return result.value
        val correct = weekdayNames[dow.value - 1] // 1=月...7=日
        if (correct == written) return result.value
        // This assumes the match ends with the name followed by the two characters 曜日. For
        // example, 水曜日 loses 3 characters and becomes 木曜日.
        return result.value.dropLast(written.length + 2) + "${correct}曜日"
    }
}
