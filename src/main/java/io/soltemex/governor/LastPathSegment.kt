/*
 * Returns the text after the last slash, for example a/b/c gives c; a path without a slash comes
 * back whole.
 */
package io.soltemex.governor

object LastPathSegment : (String) -> CharSequence {
    override fun invoke(path: String): CharSequence = path.substringAfterLast("/")
}
