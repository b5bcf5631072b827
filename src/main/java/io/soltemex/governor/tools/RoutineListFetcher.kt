/*
 * Each collectRoutines call asks the registry for a routine runner and returns that runner's
 * results for the context fixed at construction.
 */
package io.soltemex.governor.tools

import io.soltemex.governor.routine.RoutineContext2
import io.soltemex.governor.routine.RoutineResult2
import kotlinx.coroutines.CoroutineScope

class RoutineListFetcher(
    private val registry: ToolRegistry,
    private val context: RoutineContext2
) {

    suspend fun collectRoutines(scope: CoroutineScope): List<RoutineResult2> {
        val runner = registry.routineRunner()
        return runner.run(context)
    }
}
