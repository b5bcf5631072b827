/*
 * Wraps any string in curly braces, so "x" becomes "{x}" and empty becomes "{}".
 */
package io.soltemex.governor

internal object BraceWrapper {
    fun wrapInBraces(s: String) = "{$s}"
}
