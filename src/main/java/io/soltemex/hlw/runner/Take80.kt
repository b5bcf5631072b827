/*
 * Truncates a string to at most its first 80 characters.
 */
package io.soltemex.hlw.runner

/** 첫 80자. */
internal object Take80 : (String) -> CharSequence {
    override fun invoke(s: String): CharSequence = s.take(80)
}
