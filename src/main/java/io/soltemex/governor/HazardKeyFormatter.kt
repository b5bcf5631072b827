/*
 * Renders one string map entry as key=value text, for example a=b.
 */
package io.soltemex.governor

object HazardKeyFormatter : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence = "${entry.key}=${entry.value}"
}
