/*
 * Wraps text in single quotes and leaves any quotes already inside it unescaped.
 */
package io.soltemex.governor.tools

object QuoteWrapper {
    fun quote(s: String) = "'$s'"
}
