package io.soltemex.server.dto.audit

import kotlinx.serialization.Serializable

/**
 * One row of the audit list (filled by toAuditSummaryDto).
 */
@Serializable
data class AuditSummaryDto(
    val auditId: String,
    val timestamp: String,
    val executionPath: String,
    val sessionId: String? = null,
    val userId: String? = null,
    val role: String? = null,
    val userInput: String? = null,
    val workflowId: String? = null,
    val workflowName: String? = null,
    val intent: String? = null,
    val taskType: String? = null,
    val status: String,
    val durationMs: Long,
    val nodeCount: Int,
    val error: String? = null,
    val governanceApproved: Boolean? = null,
    val riskLevel: String? = null,
    val projectId: Long? = null,
    val llmModel: String? = null,
    val llmPromptTokens: Int? = null,
    val llmCompletionTokens: Int? = null,
    val vmaDifficulty: String? = null,
    val vmaModel: String? = null
)

/**
 * Full view of one audit record (filled by toAuditDetailDto): the list row plus the gate outcome and
 * the node and gate traces as raw JSON strings.
 */
@Serializable
data class AuditDetailDto(
    val auditId: String,
    val timestamp: String,
    val executionPath: String,
    val sessionId: String? = null,
    val userId: String? = null,
    val role: String? = null,
    val userInput: String? = null,
    val workflowId: String? = null,
    val workflowName: String? = null,
    val intent: String? = null,
    val taskType: String? = null,
    val status: String,
    val durationMs: Long,
    val nodeCount: Int,
    val error: String? = null,
    val governanceApproved: Boolean? = null,
    val riskLevel: String? = null,
    val gatesPassed: String? = null,
    val deniedBy: String? = null,
    val projectId: Long? = null,
    val llmModel: String? = null,
    val llmPromptTokens: Int? = null,
    val llmCompletionTokens: Int? = null,
    val vmaDifficulty: String? = null,
    val vmaModel: String? = null,
    val nodeRecordsJson: String? = null,
    val gateTraceJson: String? = null
)
