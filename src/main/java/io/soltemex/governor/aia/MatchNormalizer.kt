package io.soltemex.governor.aia

import kotlin.text.MatchResult

/** Folds a numeric match to its [SectionRunner.normalizeNumber] form. */
internal object MatchNormalizer {
    /**
     * Only result.value is replaced as a whole; capture groups are never consulted.
     */
    fun transformMatch(result: MatchResult): String =
        SectionRunner.normalizeNumber(result.value)
}
