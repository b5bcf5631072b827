/*
 * Turns the output of a finished Python PLine run into the workflow engine's execution result. The
 * run's exit code sets the overall status. Each reported step becomes a node record, and LLM
 * decisions and generations are linked to steps by matching text. The WorkflowRecord supplies only
 * the workflow id and name.
 */
package io.soltemex.hlw.runner

import io.soltemex.hlw.model.HlwContext
import io.soltemex.hlw.model.HlwNodeType
import io.soltemex.hlw.model.HlwStatus
import io.soltemex.hlw.store.WorkflowRecord
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * PLineResultAdapter — PLine 실행 결과를 HlwExecutionResult로 변환
 *
 * Python 러너의 출력(PLineResult)을 HlwExecutionResult(node별 기록)로 변환한다.
 *
 * step 정보가 있으면 step마다 노드 기록을 만들고, 없으면 단일 "pline-main" 노드 기록을 만든다.
 */
object PLineResultAdapter {

    fun toHlwExecutionResult(
        record: WorkflowRecord,
        result: PythonRunner.PLineResult,
    ): HlwExecutionResult {
        // Exit code 0 maps to COMPLETED and -1 maps to ABORTED. Any other code, positive or
        // negative, maps to FAILED.
        val status = when (result.exitCode) {
            0 -> HlwExecutionStatus.COMPLETED
            -1 -> HlwExecutionStatus.ABORTED
            else -> HlwExecutionStatus.FAILED
        }

        val allLlmCalls = result.llmDecisions.size + result.llmGenerations.size
        val nodeRecords = if (result.steps.isNotEmpty()) {
            // Cursor into llmGenerations that moves forward only when a generation is matched.
            // Generations are therefore handed out in order, each to at most one step, and a step
            // that misses leaves the same generation for the next step to try.
            var genIdx = 0
            result.steps.map { step ->
                // step detail에 선택지가 포함된 첫 LLM 결정을 해당 step의 결정으로 본다
                val llmDecision = result.llmDecisions.find { d ->
                    step.detail?.contains(d.choice) == true
                }
                // 결정이 없으면 step 이름의 단어가 다음 생성 지시문에 들어 있을 때 그 생성을 할당한다
                val llmGeneration = if (llmDecision == null && genIdx < result.llmGenerations.size) {
                    val gen = result.llmGenerations[genIdx]
                    val stepWords = step.name.lowercase().split(" ")
                    val genWords = gen.instruction.lowercase()
                    // Matching is by substring, and one-letter words are skipped. For example, the
                    // step "Fetch data" gets the generation whose instruction is "Clean the data",
                    // because it contains "data".
                    if (stepWords.any { it.length > 1 && genWords.contains(it) }) {
                        genIdx++
                        gen
                    } else null
                } else null

                // A step with no decision or generation falls through to zero tokens, a null model
                // and an ACT node type.
                val nodeTokens = when {
                    llmDecision != null -> llmDecision.tokens
                    llmGeneration != null -> llmGeneration.tokens
                    else -> 0
                }
                val nodeModel = llmDecision?.model ?: llmGeneration?.model
                val nodeType = when {
                    llmDecision != null -> HlwNodeType.DECIDE
                    llmGeneration != null -> HlwNodeType.TRANSFORM
                    else -> HlwNodeType.ACT
                }

                // A step named "Load Input" gets the nodeId "load-input". Only the statuses
                // "success" and "fail" are recognised, and anything else becomes PENDING. The step
                // detail becomes the error only when the step failed.
                HlwNodeExecutionRecord(
                    nodeId = step.name.replace(" ", "-").lowercase(),
                    nodeType = nodeType,
                    status = when (step.status) {
                        "success" -> HlwStatus.SUCCESS
                        "fail" -> HlwStatus.FAILED
                        else -> HlwStatus.PENDING
                    },
                    durationMs = step.durationMs,
                    output = step.detail?.let { JsonPrimitive(it).let { s ->
                        buildJsonObject { put("detail", s) }
                    }},
                    llmCompletionTokens = nodeTokens,
                    llmModel = nodeModel,
                    error = if (step.status == "fail") step.detail else null,
                )
            }
        } else {
            listOf(
                HlwNodeExecutionRecord(
                    nodeId = "pline-main",
                    nodeType = HlwNodeType.ACT,
                    status = if (result.exitCode == 0) HlwStatus.SUCCESS else HlwStatus.FAILED,
                    durationMs = result.durationMs,
                    output = result.outputJson ?: buildJsonObject {
                        // This stdout tail is used only when the runner produced no outputJson.
                        put("stdout", result.stdout.takeLast(2000))
                    },
                    llmCompletionTokens = 0,
                    llmModel = null,
                    error = if (result.exitCode != 0) result.stderr.takeLast(1000) else null,
                )
            )
        }

        // The context is always a fresh HlwContext. The top-level error keeps the last 500
        // characters of stderr, while the fallback node record keeps 1000.
        return HlwExecutionResult(
            workflowId = record.workflowId,
            status = status,
            context = HlwContext(),
            nodeRecords = nodeRecords,
            totalDurationMs = result.durationMs,
            error = if (result.exitCode != 0) result.stderr.takeLast(500) else null,
            workflowName = record.name,
        )
    }
}
