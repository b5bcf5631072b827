/*
 * Routines expose identity and type, decide activation from a context, then run as a suspending
 * call.
 */
package io.soltemex.governor.routine

interface Routine2 {
    val name: String
    val description: String
    val type: RoutineType2

    fun shouldActivate(context: RoutineContext2): Boolean
    suspend fun execute(context: RoutineContext2): RoutineResult2
}
