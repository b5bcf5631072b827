package io.soltemex.governor.aia

/**
 * Entry line formatter (각 섹션 내 라인 포매터)
 */
object EntryLineFormatter {
    fun formatLine(record: SectionRunner.Fact): CharSequence {
        val summaryLine = record.toSummaryLine()
        // The quote is appended even when blank, so the line may end in a bare "— ".
        return "$summaryLine — ${record.quote}"
    }
}
