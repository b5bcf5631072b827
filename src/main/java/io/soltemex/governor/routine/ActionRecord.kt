package io.soltemex.governor.routine

/**
 * ActionRecord - 행동 기록
 */
data class ActionRecord(
    val action: String,
    val target: String,
    val success: Boolean
)
