/*
 * Keeps an ordered list of routines, registers two of them at construction, and runs them after an
 * action. runAfterAction asks each routine, in registration order, whether to activate, executes
 * those that do, and collects one result per activated routine. formatFeedback then joins the
 * feedback from those results into one text, or returns null when none ran.
 */
package io.soltemex.governor.routine

/**
 * 자동 루틴 오케스트레이션
 */
class RoutineRunner {

    private val routines = mutableListOf<Routine>()

    init {
        register(IntegrityCheckRoutine())
        register(BuildVerifyRoutine())
    }

    fun register(routine: Routine) {
        routines.add(routine)
        println("[ROUTINE-RUNNER] Registered: ${routine.name} (${routine.type})")
    }

    /**
     * 작업 후 실행
     */
    suspend fun runAfterAction(context: RoutineContext): List<RoutineResult> {
        val results = mutableListOf<RoutineResult>()

        // An exception from shouldActivate or execute becomes a failed result for that routine,
        // and the loop continues with the next one.
        for (routine in routines) {
            try {
                if (!routine.shouldActivate(context)) continue

                println("[ROUTINE-RUNNER] Activating: ${routine.name}")
                val result = routine.execute(context)
                results.add(result)

                println("[ROUTINE-RUNNER] ${routine.name}: ${if (result.success) "OK" else "FAIL"} (${result.autoFixCount} fixes)")
            } catch (e: Exception) {
                println("[ROUTINE-RUNNER] ${routine.name} error: ${e.message}")
                results.add(
                    RoutineResult(
                        name = routine.name,
                        success = false,
                        feedback = "루틴 실행 오류: ${e.message}",
                        autoFixCount = 0
                    )
                )
            }
        }

        return results
    }

    /**
     * 피드백 텍스트 생성
     */
    fun formatFeedback(results: List<RoutineResult>): String? {
        // Empty results give null rather than an empty string, so callers can tell that no routine
        // produced feedback.
        if (results.isEmpty()) return null

        return results.joinToString("\n\n") { result ->
            result.feedback
        }
    }

    /**
     * 등록된 루틴 목록
     */
    val registeredRoutines: List<Routine>
        get() = routines.toList()
}
