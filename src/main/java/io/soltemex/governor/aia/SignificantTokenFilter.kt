/*
 * Keeps tokens of three or more characters, or any token containing a dot or ending in percent.
 * For example, "12" is rejected and "1.5" is kept.
 */
package io.soltemex.governor.aia

object SignificantTokenFilter : (String) -> Boolean {
    override fun invoke(token: String): Boolean = isSignificantToken(token)
    fun isSignificantToken(token: String): Boolean = token.length >= 3 || '.' in token || token.endsWith('%')
}
