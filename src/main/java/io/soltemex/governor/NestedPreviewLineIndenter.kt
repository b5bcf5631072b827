/*
 * Prefixes one preview line with four spaces and a bar marker.
 */
package io.soltemex.governor

object NestedPreviewLineIndenter : (String) -> CharSequence {
    override fun invoke(line: String): CharSequence = "    | $line"
}
