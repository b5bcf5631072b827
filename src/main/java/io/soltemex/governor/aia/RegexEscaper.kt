/*
 * Function object that quotes a string so a Regex matches it literally.
 */
package io.soltemex.governor.aia

private object RegexEscaper : (String) -> CharSequence {
    override fun invoke(s: String): CharSequence = Regex.escape(s)
}
