package io.soltemex.governor.aia

/**
 * Keys a match by its normalized number rather than its raw text.
 */
private val MatchNormalizer = fun(result: MatchResult): String {
    return NumericClaimAuditor.normalizeNumber(result.value)
}
