/*
 * Outcome of one routine: its name, success flag, feedback text, and fix count.
 */
package io.soltemex.governor.routine

data class RoutineResult(
    val name: String,
    val success: Boolean,
    val feedback: String,
    val autoFixCount: Int = 0
)
