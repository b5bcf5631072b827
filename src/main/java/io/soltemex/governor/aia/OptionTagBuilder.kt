/*
 * Builds an HTML option whose label is the value with its first character uppercased, so small
 * gives Small.
 */
package io.soltemex.governor.aia

internal object OptionTagBuilder {
    fun buildOptionTag(value: String): CharSequence {
        val label = value.replaceFirstChar { it.uppercase() }
        return "<option value=\"$value\">$label</option>"
    }
}
