/*
 * Accepts strings of two or more characters, or any containing a dot.
 */
package io.soltemex.governor.aia

private object MultiCharOrDecimalPredicate : (String) -> Boolean {
    override fun invoke(it: String): Boolean = it.length >= 2 || it.contains('.')
}
