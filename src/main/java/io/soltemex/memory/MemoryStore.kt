package io.soltemex.memory

/**
 * MemoryStore — 장기 기억 저장소 인터페이스
 *
 * 사용자별 장기 기억 엔트리의 CRUD 및 검색을 정의한다.
 * 저장, 조회, 비활성화, 삭제 등 메모리 라이프사이클 전반을 관장한다.
 */
interface MemoryStore {
    /**
     * Use the returned entry rather than the argument; a new entry carries the default id 0L.
     */
    fun save(entry: MemoryEntry): MemoryEntry
    fun findById(id: Long): MemoryEntry?
    fun listByUser(userId: Long, type: LongTermMemoryType? = null, activeOnly: Boolean = true, limit: Int = 50): List<MemoryEntry>
    fun searchByKeyword(userId: Long, keyword: String, limit: Int = 10): List<MemoryEntry>
    fun deactivate(id: Long): Boolean
    fun deactivateAllByUser(userId: Long): Int
    fun deleteByUser(userId: Long): Int
    fun countByUser(userId: Long): Int
    fun markEmbeddingSynced(id: Long): Boolean
    fun listUnsyncedEntries(limit: Int = 100): List<MemoryEntry>
    /**
     * Pass epoch milliseconds, the unit MemoryEntry timestamps default to through
     * System.currentTimeMillis().
     */
    fun listByDateRange(userId: Long, type: LongTermMemoryType? = null, fromMs: Long, toMs: Long, limit: Int = 50): List<MemoryEntry>
}
