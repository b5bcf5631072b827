/*
 * Prefixes a string with a dash and space to make a bullet line.
 */
package io.soltemex.governor

internal object BulletLineFormatter {
    fun formatBulletLine(s: String) = "- $s"
}
