package io.soltemex.hlw.runner

import io.soltemex.hlw.model.HlwContext
import io.soltemex.hlw.model.HlwNodeType
import io.soltemex.hlw.model.HlwStatus

/**
 * 워크플로우 실행 전체 결과.
 */
data class ExecutionResult2(
    val workflowId: String,
    val status: ExecutionStatus,
    val context: HlwContext,
    val nodeRecords: List<HlwNodeExecutionRecord2>,
    val totalDurationMs: Long,
    val error: String? = null,
    val workflowName: String? = null,
    val executionLayers: List<List<Int>>? = null
) {
    /**
     * 모든 노드 기록의 LLM 프롬프트 토큰 합계.
     */
    fun sumFirstMetric(): Int = nodeRecords.sumOf { it.llmPromptTokens ?: 0 }

    /**
     * 모든 노드 기록의 LLM 완료 토큰 합계.
     */
    fun sumSecondMetric(): Int = nodeRecords.sumOf { it.llmCompletionTokens ?: 0 }

    /**
     * 기록된 LLM 모델 중 마지막 것.
     */
    fun lastStepName(): String? = nodeRecords
        .mapNotNull { record -> record.llmModel }
        .lastOrNull()

    /**
     * DECIDE 노드 분기 통계 집계.
     */
    fun countDecisionsByBranch(): Map<String, Map<String, Int>> {
        // Result maps nodeId to branch counts. A node run three times choosing "yes", "yes", "no"
        // gives {"yes": 2, "no": 1}.
        return nodeRecords
            .filter {
                // Only successful DECIDE records with a branch are counted. Because of this
                // filter, the later selectedBranch!! cannot throw.
                it.nodeType == HlwNodeType.DECIDE &&
                    it.selectedBranch != null &&
                    it.status == HlwStatus.SUCCESS
            }
            .groupBy { it.nodeId }
            .mapValues { (_, records) ->
                records.groupingBy { it.selectedBranch!! }.eachCount()
            }
    }

    // 외부에 노출되는 결과 이름은 HlwExecutionResult
    override fun toString(): String =
        "HlwExecutionResult(workflowId=$workflowId, status=$status, context=$context, nodeRecords=$nodeRecords" +
            ", totalDurationMs=$totalDurationMs, error=$error, workflowName=$workflowName" +
            ", executionLayers=$executionLayers)"
}
