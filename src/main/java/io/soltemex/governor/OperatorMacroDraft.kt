/*
 * Mirrors OperatorMacro's fields and prints identically, yet equals never matches an
 * OperatorMacro, since data-class equality also checks the class.
 */
package io.soltemex.governor

import java.time.Instant

data class OperatorMacroDraft(
    val name: String,
    val steps: List<MacroStep>,
    val createdAt: Instant = Instant.now(),
    val description: String? = null
) {
    // Renders under the OperatorMacro label
    override fun toString(): String =
        "OperatorMacro(name=$name, steps=$steps, createdAt=$createdAt, description=$description)"
}
