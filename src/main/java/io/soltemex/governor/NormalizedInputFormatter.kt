/*
 * Renders a string map entry as key=value text, with no escaping of either side.
 */
package io.soltemex.governor

object NormalizedInputFormatter : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence {
        return "${entry.key}=${entry.value}"
    }
}
