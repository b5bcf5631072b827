/*
 * Records a turn's blueprint, execution result and summary, timestamped at creation by default.
 */
package io.soltemex.governor

import io.soltemex.blueprint.Blueprint
import io.soltemex.blueprint.BlueprintExecutionResult

data class TurnExecution(
    val turnIndex: Int,
    val blueprint: Blueprint?,
    val result: BlueprintExecutionResult?,
    val summary: String,
    val timestamp: Long = System.currentTimeMillis()
)
