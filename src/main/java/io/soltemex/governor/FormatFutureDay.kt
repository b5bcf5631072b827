package io.soltemex.governor

import java.time.ZonedDateTime

/**
 * Formats the day that lies the given number of days after the base time.
 */
internal class FormatFutureDay(private val baseTime: ZonedDateTime) : (Int) -> CharSequence {
    /**
     * n = 0 formats the base day itself; a negative n moves backward.
     */
    override fun invoke(n: Int) = GovernorPrompt.formatDate(baseTime.plusDays(n.toLong()))
}
