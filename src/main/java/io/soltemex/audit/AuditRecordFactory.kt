/*
 * Turns a finished HLW run and its workflow into one AuditRecord for an AuditStore. fromHlwResult
 * makes two passes over the run's node records: the first writes every node to a JSON array, and
 * the second keeps only the nodes that carry a gate. AuditPipeline forwards to it after mapping a
 * RiskSource onto ExecutionPath by enum name. auditId and timestamp take their defaults, a fresh
 * UUID and the moment of the call.
 */
package io.soltemex.audit

import io.soltemex.hlw.model.HlwWorkflow
import io.soltemex.hlw.runner.HlwExecutionResult
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * AuditRecordFactory - HLW 실행 결과로부터 감사 기록 생성
 *
 * 노드 기록은 요약(JSON)으로, 게이트 판정은 게이트가 있는 노드만 추려 gateTraceJson으로 담는다.
 * LLM 사용량은 노드 기록의 합계와 마지막으로 보고된 모델이다.
 */
object AuditRecordFactory {

    fun fromHlwResult(
        result: HlwExecutionResult,
        workflow: HlwWorkflow,
        executionPath: ExecutionPath,
        requestedBy: String?,
        systemRole: String?,
        origin: String?,
        projectId: Long?
    ): AuditRecord {
        val nodeRecordsJson = buildJsonArray {
            for (rec in result.nodeRecords) {
                add(buildJsonObject {
                    put("nodeId", rec.nodeId)
                    put("nodeType", rec.nodeType.name)
                    put("status", rec.status.name)
                    put("durationMs", rec.durationMs)
                    rec.error?.let { put("error", it) }
                })
            }
        }
        // Nodes without a gate are skipped. A run with no gated nodes therefore yields an empty
        // array, which is stored as null below rather than as "[]".
        val gateTrace = buildJsonArray {
            for (rec in result.nodeRecords) {
                val gate = rec.gate ?: continue
                add(buildJsonObject {
                    put("nodeId", rec.nodeId)
                    put("gate", gate)
                })
            }
        }
        // A total of zero or less becomes null, so the record says "no usage" instead of 0. For
        // example, 0 prompt tokens and 120 completion tokens are stored as null and 120.
        val promptTokens = result.totalPromptTokens.takeIf { it > 0 }
        val completionTokens = result.totalCompletionTokens.takeIf { it > 0 }
        // workflowName prefers the name the run reported and falls back to the workflow's own
        // name. The origin string is stored as intent, and the node count is the number of node
        // records.
        return AuditRecord(
            executionPath = executionPath,
            userId = requestedBy,
            role = systemRole,
            workflowId = workflow.id,
            workflowName = result.workflowName ?: workflow.name,
            intent = origin,
            status = result.status.name,
            durationMs = result.totalDurationMs,
            nodeCount = result.nodeRecords.size,
            error = result.error,
            projectId = projectId,
            llmModel = result.primaryModel,
            llmPromptTokens = promptTokens,
            llmCompletionTokens = completionTokens,
            nodeRecordsJson = nodeRecordsJson.toString(),
            gateTraceJson = if (gateTrace.isEmpty()) null else gateTrace.toString()
        )
    }
}

/**
 * AuditPipeline - the B-side name of [AuditRecordFactory] (same call, other parameter names).
 */
object AuditPipeline {
    /**
     * ExecutionPath.valueOf throws IllegalArgumentException when no ExecutionPath constant has the
     * same name as the RiskSource, so the two enums must keep matching names. actor becomes userId
     * and action becomes intent.
     */
    fun buildRecord(
        result: HlwExecutionResult,
        workflow: HlwWorkflow,
        source: RiskSource,
        actor: String?,
        actorRole: String?,
        action: String?,
        projectId: Long?
    ): AuditRecord = AuditRecordFactory.fromHlwResult(
        result, workflow, ExecutionPath.valueOf(source.name), actor, actorRole, action, projectId
    )
}
