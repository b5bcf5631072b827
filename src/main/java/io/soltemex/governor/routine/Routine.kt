package io.soltemex.governor.routine

/**
 * Routine - 루틴 실행 단위
 */
interface Routine {
    /**
     * Serves as the routine label in RoutineResult and log lines.
     */
    val name: String
    val description: String
    val type: RoutineType

    /**
     * 루틴 활성화 여부를 판단.
     */
    fun shouldActivate(context: RoutineContext): Boolean

    /**
     * 루틴 실행
     *
     * @return RoutineResult
     */
    suspend fun execute(context: RoutineContext): RoutineResult
}
