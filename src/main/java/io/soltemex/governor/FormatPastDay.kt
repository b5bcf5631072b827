package io.soltemex.governor

import java.time.ZonedDateTime

/**
 * Formats the day that lies the given number of days before the base time.
 */
internal class FormatPastDay(private val baseTime: ZonedDateTime) : (Int) -> CharSequence {
    /**
     * Example: n = 1 formats the day before baseTime; a negative n moves forward.
     */
    override fun invoke(n: Int) = GovernorPrompt.formatDate(baseTime.minusDays(n.toLong()))
}
