/*
 * Turns a partial-read progress entry into a readable count phrase.
 */
package io.soltemex.governor

// key="partial-read:X", value="2/21" -> "X (2 of 21 items)"
private object PartialReadFormatter : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(
        it: Map.Entry<String, String>,
    ): CharSequence {
        // Without a '/' both substring calls return the whole value, so "5" becomes "X (5 of 5
        // items)".
        return "${it.key.removePrefix(prefix = "partial-read:")} (${it.value.substringBefore(delimiter = '/')} of ${it.value.substringAfter(delimiter = '/')} items)"
    }
}
