package io.soltemex.governor.aia

/** Rewrites the match as an empty `<sup>` whose `data-ref` holds the first group. */
internal object SupRefRewriter {
    /**
     * Any other text of the original match is dropped; only the reference survives.
     */
    fun kotlin.text.MatchResult.rewriteSupRef(): String =
        "<sup data-ref=\"${groupValues[1]}\"></sup>"
}
