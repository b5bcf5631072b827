package io.soltemex.governor.aia

// code(label, L<level>) entry for the card-art summary
private object ArtSummaryLambda {
    /**
     * Example: code 7 at level 2 gives "7(<labelKo>, L2)"; bytes unused.
     */
    fun formatPair(pair: Pair<ImageBankClient.Candidate, ByteArray>): CharSequence = pair.first.code.toString() + "(" + pair.first.labelKo + ", L" + pair.first.level + ")"
}
