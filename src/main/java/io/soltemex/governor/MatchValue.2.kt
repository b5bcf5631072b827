package io.soltemex.governor

object MatchValue {
    /**
     * Replacement that returns the whole match text unchanged.
     */
    operator fun invoke(result: MatchResult): String = result.value
}
