package io.soltemex.governor

/** Applies the given transform to the text of a regex match. */
private class RunMatchTransform(private val transform: (String) -> String) : (kotlin.text.MatchResult) -> String {
    /**
     * Receives the full match text; the transform's result replaces that match.
     */
    override operator fun invoke(m: kotlin.text.MatchResult): String = transform(m.value)
}
