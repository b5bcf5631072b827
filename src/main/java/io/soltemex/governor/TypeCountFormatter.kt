/*
 * Renders a name-to-count entry as name×count text, for example node×3.
 */
package io.soltemex.governor

object TypeCountFormatter : (Map.Entry<String, Int>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, Int>): CharSequence = "${entry.key}×${entry.value}"
}
