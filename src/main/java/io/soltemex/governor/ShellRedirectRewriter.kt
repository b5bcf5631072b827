package io.soltemex.governor

/**
 * Resolves the target path of a shell redirect and records whether any path was changed.
 */
private class ShellRedirectRewriter(private val governor: ConversationalGovernor, private val session: ChatSession) : (MatchResult) -> CharSequence {
    /**
     * Only ever set to true and never reset, so one instance reports a change across all its
     * matches.
     */
    var changed: Boolean = false

    fun rewriteRedirect(result: MatchResult): CharSequence {
        val operator = result.groupValues[1]
        val path = result.groupValues[2]
        val resolved = governor.resolveRedirectPath(path, session)
        if (resolved != path) {
            println("[SHELL-REDIRECT-RESOLVE] '$path' \u2192 '$resolved' (operator=$operator)")
            changed = true
        }
        // Output always has exactly one space between operator and path.
        return "$operator $resolved"
    }

    override fun invoke(result: MatchResult): CharSequence = rewriteRedirect(result)
}
