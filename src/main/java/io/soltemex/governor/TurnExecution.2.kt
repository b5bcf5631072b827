package io.soltemex.governor

import io.soltemex.blueprint.Blueprint
import io.soltemex.blueprint.BlueprintExecutionResult2

/**
 * Timestamp defaults to construction time, in epoch milliseconds.
 */
data class TurnExecution(
    val turnIndex: Int,
    val blueprint: Blueprint?,
    val result: BlueprintExecutionResult2?,
    val summary: String,
    val timestamp: Long = System.currentTimeMillis()
)
