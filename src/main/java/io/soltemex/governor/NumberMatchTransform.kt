package io.soltemex.governor

/** Applies the given transform to the text of a regex match. */
private class NumberMatchTransform(private val transform: (String) -> String) : (kotlin.text.MatchResult) -> String {
    /**
     * Transforms the whole matched text; capture groups are not used separately.
     */
    override operator fun invoke(m: kotlin.text.MatchResult): String = transform(m.value)
}
