package io.soltemex.hlw.store

/**
 * ============================================================
 * WorkflowRecord — 워크플로우 저장 레코드
 * Stored Workflow Record
 * ============================================================
 *
 * - workflowJson에 직렬화된 워크플로우를 저장합니다.
 *   Stores the serialized workflow in workflowJson.
 * - 메타데이터(sessionId, userId, projectId, visibility 등)와
 *   스케줄 및 알림 설정을 함께 보관합니다.
 *   Also holds metadata (sessionId, userId, projectId, visibility, etc.)
 *   together with schedule and notification settings.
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
    val scheduleTimezone: String? = null,
    val notifyOnCondition: Boolean = false,
    val notifyCondition: String? = null,
    val notifyUserId: String? = null,
    val lastNotifiedAt: Long? = null,
    val executionPlan: String? = null,
    val workflowType: String = "HLW",
    val pythonCode: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)

/** The v2 name of [WorkflowRecord]. */
typealias WorkflowRecord2 = WorkflowRecord
