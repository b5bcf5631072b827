package io.soltemex.governor

// A table row starts with '|' and contains at least three '|' characters.
private object TableRowCheck : (String) -> Boolean {
    /**
     * Leading whitespace is ignored; "| a |" has only two pipes and fails.
     */
    override fun invoke(row: String): Boolean =
        row.trimStart().startsWith("|") && row.count { it == '|' } >= 3
}
