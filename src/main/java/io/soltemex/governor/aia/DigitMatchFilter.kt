package io.soltemex.governor.aia

/**
 * Keeps the matched text only if it contains a digit; otherwise returns an empty sequence.
 */
internal object DigitMatchFilter : (MatchResult) -> CharSequence {
    override fun invoke(result: MatchResult): CharSequence =
        if (result.value.any { it.isDigit() }) result.value else ""
}
