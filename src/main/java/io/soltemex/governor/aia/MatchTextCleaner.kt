/*
 * Maps a regex match to its matched text after SectionRunner.normalizeNumber.
 */
package io.soltemex.governor.aia

private val MatchTextCleaner = fun(result: MatchResult): String {
    return SectionRunner.normalizeNumber(result.value)
}
