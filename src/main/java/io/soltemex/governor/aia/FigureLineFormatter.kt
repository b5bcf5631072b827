/*
 * Prefixes a string with a dash and space, so "a" becomes "- a".
 */
package io.soltemex.governor.aia

internal object FigureLineFormatter : (String) -> CharSequence {
    override fun invoke(s: String): CharSequence = "- $s"
}
