/*
 * A named, ordered list of macro steps, timestamped at construction unless createdAt is given.
 */
package io.soltemex.governor

import java.time.Instant

data class OperatorMacro(
    val name: String,
    val steps: List<MacroStep>,
    val createdAt: Instant = Instant.now(),
    val description: String? = null
)
