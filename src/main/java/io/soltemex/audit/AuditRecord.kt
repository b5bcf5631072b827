package io.soltemex.audit

import java.time.Instant
import java.util.UUID

/**
 * AuditRecord - 실행 1건의 감사 기록
 *
 * 누가(userId, role), 어떤 경로로(executionPath), 무엇을(userInput, workflow, intent) 실행했고
 * 결과가 어땠는지(status, durationMs, error), 거버넌스/DACS 판정과 LLM 사용량을 담는다.
 * previousHash/recordHash는 [HashChainAuditStore]가 채운다.
 */
data class AuditRecord(
    val auditId: String = UUID.randomUUID().toString(),
    val timestamp: Instant = Instant.now(),
    val executionPath: ExecutionPath,
    val sessionId: String? = null,
    val userId: String? = null,
    val role: String? = null,
    val userInput: String? = null,
    val workflowId: String? = null,
    val workflowName: String? = null,
    val intent: String? = null,
    val taskType: String? = null,
    val status: String,
    val durationMs: Long = 0,
    val nodeCount: Int = 0,
    val error: String? = null,
    val governanceApproved: Boolean? = null,
    val riskLevel: String? = null,
    val gatesPassed: String? = null,
    val deniedBy: String? = null,
    val projectId: Long? = null,
    val llmModel: String? = null,
    val llmPromptTokens: Int? = null,
    val llmCompletionTokens: Int? = null,
    val llmCredit: Long? = null,
    val llmCostUsd: Double? = null,
    val vmaDifficulty: String? = null,
    val vmaModel: String? = null,
    val nodeRecordsJson: String? = null,
    val gateTraceJson: String? = null,
    val dacsRiskLevel: String? = null,
    val userOverrideReason: String? = null,
    val previousHash: String? = null,
    val recordHash: String? = null
)
