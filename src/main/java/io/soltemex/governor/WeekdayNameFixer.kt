/*
 * Regex replacement that checks a weekday written after a month-name date and swaps in the
 * calendar weekday when they differ. The groups are month name, day, year, an unused suffix and
 * the weekday, and the month number comes from the position in monthNames.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

class WeekdayNameFixer(
    private val defaultYear: Int,
    private val monthNames: List<String>,
    private val weekdayNames: List<String>,
    private val governor: ConversationalGovernor
) : (MatchResult) -> CharSequence {
    override fun invoke(result: MatchResult): CharSequence {
        val (monthName, dayStr, yearStr, suffix, written) = result.destructured
        val year = yearStr.toIntOrNull() ?: defaultYear
        // A month name that is not in monthNames gives index -1, so month 0 is passed on.
        val dow = resolveDayOfWeek(governor, year, monthNames.indexOf(monthName) + 1, dayStr.toInt())
            ?: return result.value
        val correct = weekdayNames[dow.value - 1] // 1=월...7=일
        if (correct == written) return result.value
        println("[WEEKDAY-FIX] $monthName $dayStr $written → $correct")
        // Only the weekday name itself is cut, so the match must end with it. For example,
        // "Tuesday" is replaced whole by "Wednesday".
        return result.value.dropLast(written.length) + correct
    }
}
