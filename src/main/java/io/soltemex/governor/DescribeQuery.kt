/*
 * Prefixes the given string with "DESC " to build a describe statement.
 */
package io.soltemex.governor

internal object DescribeQuery : (String) -> CharSequence {
    override fun invoke(s: String): CharSequence = "DESC $s"
}
