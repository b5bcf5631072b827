/*
 * Returns the same three-dash separator for every input and ignores the string.
 */
package io.soltemex.hlw.runner

internal object DashSeparator : (String) -> CharSequence {
    override fun invoke(s: String): CharSequence = "---"
}
