/*
 * Defines the storage contract for workflow records: save, lookup by id, name, session or intent,
 * project listing, visibility and metadata updates, and deletion. Keyword matching, execution-plan
 * update and search have defaults returning null, false or an empty list, so implementations
 * override only what they support. nonCollidingName builds on findByName to pick a free name.
 */
package io.soltemex.hlw.store

import java.time.ZoneId
import java.util.UUID

/**
 * WorkflowStore — 워크플로우 저장소 SPI
 */
interface WorkflowStore {

    fun save(record: WorkflowRecord)

    fun findById(workflowId: String): WorkflowRecord?

    fun findByName(name: String, projectId: Long? = null): WorkflowRecord?

    fun listByProject(projectId: Long? = null, limit: Int = 50): List<WorkflowRecord>

    fun listByProjectForUser(projectId: Long, userId: String, limit: Int = 50): List<WorkflowRecord>

    fun updateVisibility(workflowId: String, visibility: String): Boolean

    fun findBySession(sessionId: String): WorkflowRecord?

    fun delete(workflowId: String): Boolean

    fun findByIntent(intent: String, domain: String?, taskType: String?, projectId: Long?): WorkflowRecord?

    // 키워드 매칭 — 기본 구현은 매칭 없음(null)
    fun findByKeywords(intent: String, domain: String?, projectId: Long?): WorkflowRecord? = null

    // 키워드 매칭 결과와 점수 — 기본 구현은 매칭 없음(null)
    fun findByKeywordsWithScore(intent: String, domain: String?, projectId: Long?): Pair<WorkflowRecord, Double>? = null

    fun updateExecutionPlan(workflowId: String, executionPlan: String?): Boolean = false

    /**
     * Keeps the name if no other record holds it, else tries "name (2)" to "name (99)"; e.g. if
     * others hold "Report" and "Report (2)", returns "Report (3)".
     */
    fun nonCollidingName(name: String, projectId: Long?, selfId: String?): String {
        // A name held by the record with id selfId counts as free, so a workflow keeps its own
        // name.
        fun takenByOther(candidate: String) = findByName(candidate, projectId)?.let { it.workflowId != selfId } ?: false
        if (!takenByOther(name)) return name
        for (n in 2..99) {
            val candidate = "$name ($n)"
            if (!takenByOther(candidate)) return candidate
        }
        // This random four-character suffix is not checked against the store.
        return "$name (${UUID.randomUUID().toString().take(4)})"
    }

    fun updateMetadata(workflowId: String, note: String?, color: String?): Boolean

    fun searchWorkflows(
        keyword: String? = null,
        contentKeyword: String? = null,
        dateFrom: Long? = null,
        dateTo: Long? = null,
        updatedAfter: Long? = null,
        projectId: Long? = null,
        userId: String? = null,
        limit: Int = 20
    ): List<WorkflowRecord> = emptyList()
}

/**
 * 스케줄 시간대 해석 — 비어 있거나 잘못된 ID면 시스템 기본 시간대.
 */
fun scheduleZoneOf(id: String?): ZoneId =
    id?.takeIf { it.isNotBlank() }?.let { runCatching { ZoneId.of(it) }.getOrNull() }
        ?: ZoneId.systemDefault()
