package io.soltemex.governor.aia

/** Formats one record as an indented bullet line. */
internal object FactLineMapper {
    /**
     * Example: a summary "x" yields "  - x", without a trailing newline.
     */
    fun bulletLine(record: SectionRunner.Fact): CharSequence = "  - ${record.toSummaryLine()}"
}
