/*
 * Regex replacement that compares a written Korean weekday with the date's real weekday and
 * corrects it when they differ. The groups are year, month, day, a suffix and the written name. A
 * missing year uses defaultYear.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

class KoreanWeekdayFixer(
    private val defaultYear: Int,
    private val names: List<String>,
    private val governor: ConversationalGovernor
) : (MatchResult) -> CharSequence {
    override fun invoke(result: MatchResult): CharSequence {
        val (yearStr, monthStr, dayStr, suffix, written) = result.destructured
        val year = yearStr.toIntOrNull() ?: defaultYear
        // A null from resolveDayOfWeek leaves the match unchanged.
        val dow = resolveDayOfWeek(governor, year, monthStr.toInt(), dayStr.toInt())
            ?: return result.value
        val correct = names[dow.value - 1] // 1=월...7=일
        if (correct == written) return result.value
        // Each correction is printed to standard output.
        println("[WEEKDAY-FIX] ${monthStr}/${dayStr} ${written}요일 → ${correct}요일")
        // This cuts the name plus the two trailing characters 요일. For example, 화요일 with written 화
        // loses 3 characters before 수요일 is appended.
        return result.value.dropLast(written.length + 2) + "${correct}요일"
    }
}
