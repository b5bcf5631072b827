/*
 * Formats one map entry as a dash-prefixed "key: value" list line.
 */
package io.soltemex.governor

internal object FactEntryFormatter : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence = "- ${entry.key}: ${entry.value}"
}
