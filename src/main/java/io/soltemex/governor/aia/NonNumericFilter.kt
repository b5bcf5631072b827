/*
 * Keeps strings that SectionRunner.yearRegex does not match in full.
 */
package io.soltemex.governor.aia

object NonNumericFilter {
    fun isNotNumeric(s: String): Boolean = !SectionRunner.yearRegex.matches(s)
}
