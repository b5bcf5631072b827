package io.soltemex.hlw.store

import java.util.UUID

/**
 * WorkflowRepository — 워크플로우 영속화 계약 (interface)
 */
interface WorkflowRepository {

    // ══════════════════════════════════════
    // Write
    // ══════════════════════════════════════

    fun save(workflow: WorkflowRecord)

    // ══════════════════════════════════════
    // Read
    // ══════════════════════════════════════

    fun findById(id: String): WorkflowRecord?

    /** 프로젝트 scope 내 이름 검색 */
    fun findByName(name: String, projectId: Long? = null): WorkflowRecord?

    /** 프로젝트 소속 전체 목록 */
    fun listByProject(projectId: Long? = null, limit: Int = 50): List<WorkflowRecord>

    /** 사용자 기준 프로젝트 소속 목록 */
    fun listByProjectForUser(projectId: Long, userId: String, limit: Int = 50): List<WorkflowRecord>

    /** 소유자 확인 */
    fun isOwnedBy(workflowId: String, userId: String): Boolean

    /** 키로 조회 */
    fun findByKey(key: String): WorkflowRecord?

    /** 삭제 — 삭제 여부 반환 */
    fun deleteById(id: String): Boolean

    // ══════════════════════════════════════
    // Name Resolution (Scoped)
    // ══════════════════════════════════════

    /**
     * 이름을 세션/프로젝트 스코프로 해석.
     */
    fun findByNameScoped(
        name: String,
        userId: String?,
        sessionId: String?,
        projectId: Long?,
    ): WorkflowRecord?

    /**
     * 이름 + 프로젝트 매칭.
     * 기본 구현: null
     */
    fun findByNameAndProject(name: String, userId: String?, projectId: Long?): WorkflowRecord? = null

    /**
     * 이름 기반 최적 매칭.
     * 기본 구현: null
     * @return Pair(record, score)
     */
    fun findBestMatch(name: String, userId: String?, projectId: Long?): Pair<WorkflowRecord, Double>? = null

    /**
     * 가시성 기반 접근 확인.
     * 기본 구현: false
     */
    fun isVisibleTo(workflowId: String, userId: String?): Boolean = false

    /**
     * 접근 가능 여부 확인.
     */
    fun canAccess(workflowId: String, userId: String?, sessionId: String?): Boolean

    // ══════════════════════════════════════
    // Search
    // ══════════════════════════════════════

    fun searchWorkflows(
        keyword: String? = null,
        domain: String? = null,
        userId: Long? = null,
        projectId: Long? = null,
        fromTime: Long? = null,
        toTime: Long? = null,
        taskType: String? = null,
        limit: Int = 20,
    ): List<WorkflowRecord> = emptyList()

    // ══════════════════════════════════════
    // Internal helpers
    // ══════════════════════════════════════

    /** 같은 이름을 가진 다른 워크플로우가 있는지 확인 */
    private fun isNameTaken(name: String, projectId: Long?, excludeId: String?): Boolean {
        // Only the one record findByName returns for this project scope is checked; with no match
        // the name is free.
        val existing = findByName(name, projectId) ?: return false
        // A match that is the record being saved (excludeId) does not count, so renaming a
        // workflow to its own name keeps it. A null excludeId makes any existing match count as
        // taken.
        return existing.workflowId != excludeId
    }

    /**
     * 프로젝트 내 이름 중복 방지 — "이름", "이름 (2)", "이름 (3)", ... 형태로 유니크 보장.
     * 모두 사용 중이면 UUID 앞 4자리를 붙인다.
     * @param excludeId 자기 자신 제외
     */
    fun uniqueName(name: String, projectId: Long?, excludeId: String?): String {
        if (!isNameTaken(name, projectId, excludeId)) return name
        // Suffixes start at 2, since the bare name acts as copy 1. This costs at most 98 more
        // lookups. Example: with "Report" and "Report (2)" taken, the result is "Report (3)".
        for (i in 2..99) {
            val candidate = "$name ($i)"
            if (!isNameTaken(candidate, projectId, excludeId)) return candidate
        }
        // The first four characters of a random UUID string are lowercase hex digits, giving e.g.
        // "Report (3f9a)".
        return "$name (${UUID.randomUUID().toString().take(4)})"
    }
}
