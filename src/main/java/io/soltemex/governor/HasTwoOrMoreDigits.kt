/*
 * Counts digit characters anywhere in the string, including non-ASCII digits, and requires at
 * least two.
 */
package io.soltemex.governor

internal object HasTwoOrMoreDigits : (String) -> Boolean {
    override fun invoke(s: String): Boolean = s.count { it.isDigit() } >= 2
}
