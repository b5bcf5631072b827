/*
 * Converts audit domain objects into API response objects through three stateless top-level
 * functions that copy fields one to one. Each record becomes either a summary or a detail object.
 * The detail object carries the same fields plus gate results, the denial source and two JSON
 * strings. Timestamps and execution paths are flattened to strings, and no shared state or call
 * order is involved.
 */
package io.soltemex.server.dto.audit

import io.soltemex.audit.AuditRecord2
import io.soltemex.audit.AuditSummary

/**
 * Builds the list-level view. The timestamp goes through its toString form and the execution path
 * through its name, so the DTO holds plain strings rather than the domain types.
 */
fun toAuditSummaryDto(record: AuditRecord2): AuditSummaryDto =
    AuditSummaryDto(
        auditId = record.auditId,
        timestamp = record.timestamp.toString(),
        executionPath = record.executionPath.name,
        sessionId = record.sessionId,
        userId = record.userId,
        role = record.role,
        userInput = record.userInput,
        workflowId = record.workflowId,
        workflowName = record.workflowName,
        intent = record.intent,
        taskType = record.taskType,
        status = record.status,
        durationMs = record.durationMs,
        nodeCount = record.nodeCount,
        error = record.error,
        governanceApproved = record.governanceApproved,
        riskLevel = record.riskLevel,
        projectId = record.projectId,
        llmModel = record.llmModel,
        llmPromptTokens = record.llmPromptTokens,
        llmCompletionTokens = record.llmCompletionTokens,
        vmaDifficulty = record.vmaDifficulty,
        vmaModel = record.vmaModel
    )

/**
 * Uses the same mapping as the summary, extended with gatesPassed, deniedBy and the node-record
 * and gate-trace JSON strings, which are copied as they are. A field added to one mapper needs the
 * same change in the other.
 */
fun toAuditDetailDto(record: AuditRecord2): AuditDetailDto =
    AuditDetailDto(
        auditId = record.auditId,
        timestamp = record.timestamp.toString(),
        executionPath = record.executionPath.name,
        sessionId = record.sessionId,
        userId = record.userId,
        role = record.role,
        userInput = record.userInput,
        workflowId = record.workflowId,
        workflowName = record.workflowName,
        intent = record.intent,
        taskType = record.taskType,
        status = record.status,
        durationMs = record.durationMs,
        nodeCount = record.nodeCount,
        error = record.error,
        governanceApproved = record.governanceApproved,
        riskLevel = record.riskLevel,
        gatesPassed = record.gatesPassed,
        deniedBy = record.deniedBy,
        projectId = record.projectId,
        llmModel = record.llmModel,
        llmPromptTokens = record.llmPromptTokens,
        llmCompletionTokens = record.llmCompletionTokens,
        vmaDifficulty = record.vmaDifficulty,
        vmaModel = record.vmaModel,
        nodeRecordsJson = record.nodeRecordsJson,
        gateTraceJson = record.gateTraceJson
    )

/**
 * Copies the aggregate counts directly, and pathCounts keeps whatever keys the summary holds.
 */
fun toAuditStatsResponse(summary: AuditSummary): AuditStatsResponse =
    AuditStatsResponse(
        totalRecords = summary.totalRecords,
        completedCount = summary.completedCount,
        failedCount = summary.failedCount,
        pathCounts = summary.pathCounts
    )
