package io.soltemex.governor

/**
 * Builds a row-count query for one table.
 */
private object CountQueryBuilder : (String) -> CharSequence {
    fun buildCountQuery(table: String): CharSequence {
        // Quote the name safely both as a string literal and as an identifier.
        val literal = table.replace("\\", "\\\\").replace("'", "''")
        // Backticks are doubled so the name stays one identifier; e.g. a`b becomes `a``b`.
        val identifier = table.replace("`", "``")
        return "SELECT '$literal' AS tbl, COUNT(*) AS cnt FROM `$identifier`"
    }

    override fun invoke(p1: String): CharSequence = buildCountQuery(p1)
}
