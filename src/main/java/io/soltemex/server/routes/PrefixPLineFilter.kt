/*
 * Keeps lines beginning with P and a tab; leading whitespace or a BOM makes this fail.
 */
package io.soltemex.server.routes

internal object PrefixPLineFilter : (String) -> Boolean {
    override fun invoke(l: String) = l.startsWith("P\t")
}
