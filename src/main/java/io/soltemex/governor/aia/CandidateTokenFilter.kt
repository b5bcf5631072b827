/*
 * Rejects any string that SectionRunner.yearRegex fully matches, and keeps the rest only if they
 * contain a dot or are at least two characters long.
 */
package io.soltemex.governor.aia

private val CandidateTokenFilter = fun(s: String): Boolean {
    return !SectionRunner.yearRegex.matches(s) && (s.contains('.') || s.length >= 2)
}
