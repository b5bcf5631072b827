package io.soltemex.governor.aia

/** Selects the first capture group of a match. */
private object GroupValueSelector : (MatchResult) -> String {
    /**
     * Throws if the pattern has no first capture group.
     */
    override fun invoke(m: MatchResult): String = m.groupValues[1]
}
