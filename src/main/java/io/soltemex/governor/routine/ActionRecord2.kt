/*
 * Holds one action, its target, and whether that action succeeded.
 */
package io.soltemex.governor.routine

data class ActionRecord2(
    val action: String,
    val target: String,
    val success: Boolean
)
