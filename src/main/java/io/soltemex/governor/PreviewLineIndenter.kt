/*
 * Prefixes a preview line with four spaces and a bar, giving "    | x".
 */
package io.soltemex.governor

object PreviewLineIndenter : (String) -> CharSequence {
    override fun invoke(line: String): CharSequence = "    | $line"
}
