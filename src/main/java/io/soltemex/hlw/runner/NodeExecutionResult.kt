/*
 * Models a node run's outcome as exactly two cases, success or failure, both able to carry a gate
 * value.
 */
package io.soltemex.hlw.runner

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * 노드 실행 결과
 */
sealed class NodeExecutionResult {
    /** gate 평가 결과 */
    abstract val gate: JsonElement?

    data class Success(
        val output: JsonElement,
        override val gate: JsonElement? = null,
        val generatedStep: JsonObject? = null  // 생성된 step
    ) : NodeExecutionResult()

    /**
     * Carries only a message string, with no output or generated step.
     */
    data class Failure(
        val error: String,
        override val gate: JsonElement? = null
    ) : NodeExecutionResult()
}
