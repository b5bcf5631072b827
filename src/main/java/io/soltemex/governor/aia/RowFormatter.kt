/*
 * Renders one fact as a markdown bullet row of pipe-separated fields with its reference in
 * brackets.
 */
package io.soltemex.governor.aia

/**
 * Row formatter (각 섹션 내 라인 각각에 대한 포매터)
 */
internal object RowFormatter {
    fun formatRow(record: SectionRunner.Fact): CharSequence {
        val entity = record.entity
        val metric = record.metric
        // A blank period prints as period: unclear, so that column is never empty.
        val period = if (record.period.isBlank()) "unclear" else record.period

        val rowStr = StringBuilder()
            .append("- ").append(entity)
            .append(" | ").append(metric)
            .append(" | period: ").append(period)
            .append(" | ").append(record.value)
            .append(" | ").append(record.status)
            .append(" [").append(record.ref).append("]")

        // The quote suffix is left off when the quote is blank.
        if (record.quote.isNotBlank()) {
            rowStr.append(" — \"").append(record.quote).append("\"")
        }

        return rowStr
    }
}
