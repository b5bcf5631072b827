/*
 * Holds an immutable snapshot of one node's run: its identity, type and status, the JSON input and
 * output, any LLM prompt, response, model and token counts, timing, error text, retry count, and
 * branch, loop or gate details. Most fields default to null or zero, so callers set only what
 * applies, and the data class supplies equality and copy.
 */
package io.soltemex.hlw.runner

import io.soltemex.hlw.model.HlwNodeType
import io.soltemex.hlw.model.HlwStatus
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * HLW Node Execution Record
 *
 * 각 노드의 실행 결과 스냅샷
 */
data class HlwNodeExecutionRecord2(
    val nodeId: String,
    val nodeType: HlwNodeType,
    val status: HlwStatus,
    val input: JsonElement? = null,
    val output: JsonElement? = null,
    val llmPrompt: String? = null,
    val llmResponse: String? = null,
    val durationMs: Long = 0,
    val error: String? = null,
    val retryCount: Int = 0,
    // branch/loop/gate
    val selectedBranch: String? = null,
    val iterationCount: Int? = null,
    val gate: JsonElement? = null,
    val generatedStep: JsonObject? = null,
    // LLM 토큰 메트릭
    val llmPromptTokens: Int? = null,
    val llmCompletionTokens: Int? = null,
    val llmModel: String? = null
) {
    /**
     * Prints all 17 properties in declaration order, with null fields shown as "null". The label
     * reads HlwNodeExecutionRecord, without the trailing 2, so log lines do not show this class's
     * exact name.
     */
    override fun toString(): String =
        "HlwNodeExecutionRecord(nodeId=$nodeId, nodeType=$nodeType, status=$status, input=$input, " +
            "output=$output, llmPrompt=$llmPrompt, llmResponse=$llmResponse, durationMs=$durationMs, " +
            "error=$error, retryCount=$retryCount, selectedBranch=$selectedBranch, " +
            "iterationCount=$iterationCount, gate=$gate, generatedStep=$generatedStep, " +
            "llmPromptTokens=$llmPromptTokens, llmCompletionTokens=$llmCompletionTokens, llmModel=$llmModel)"
}
