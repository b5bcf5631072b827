/*
 * Prepends the prefix given at construction to each string passed in.
 */
package io.soltemex.governor

/** yfinance shim prefix */
internal class YfinanceShimPrefix(private val prefix: String) : (String) -> CharSequence {
    override fun invoke(s: String): CharSequence = "$prefix$s"
}
