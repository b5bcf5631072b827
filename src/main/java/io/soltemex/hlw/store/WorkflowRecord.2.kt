package io.soltemex.hlw.store

/**
 * WorkflowRecord — 워크플로우 저장 레코드 (domain type)
 *
 * WorkflowRepository 계약에 사용.
 */
data class WorkflowRecord(
    val workflowId: String,
    val name: String,
    val description: String? = null,
    val workflowJson: String,
    val sessionId: String? = null,
    val userId: String? = null,
    val projectId: Long? = null,
    val visibility: String = "PRIVATE",
    val origin: String = "manual",
    val intent: String? = null,
    val domain: String? = null,
    val taskType: String? = null,
    val note: String? = null,
    val color: String? = null,
    val genesisContext: String? = null,
    val cronExpression: String? = null,
    val scheduleEnabled: Boolean = false,
    val lastScheduledRun: Long? = null,
    val scheduleTimezone: String? = null,     // IANA timezone ID (e.g. "Asia/Seoul"), null = system default
    val notifyOnCondition: Boolean = false,
    val notifyCondition: String? = null,
    val notifyUserId: String? = null,
    val lastNotifiedAt: Long? = null,
    val executionPlan: String? = null,
    val workflowType: String = "HLW",
    val pythonCode: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)
