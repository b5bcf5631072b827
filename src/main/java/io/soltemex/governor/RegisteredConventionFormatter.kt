/*
 * Prefixes a description with a newline and a [soltemex] tag, so it starts its own line when
 * appended.
 */
package io.soltemex.governor

internal object RegisteredConventionFormatter {
    fun formatConventionLine(desc: String): CharSequence {
        return "\n[soltemex] $desc"
    }
}
