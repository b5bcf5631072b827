package io.soltemex.memory

/**
 * MemoryEntryStore — Long-Term Memory Storage Contract
 *
 * Stores individual long-term memory entries.
 *
 * ## Design Rules
 * - User isolation: all per-user queries scoped by user_id
 * - Deactivation marks isActive=false instead of removing rows
 * - Indexable: queries scoped by type, isActive, user_id
 */
interface MemoryEntryStore {

    /**
     * Insert a new memory entry
     *
     * @param entry The entry to store (id field is ignored, auto-generated)
     * @return The stored entry with assigned id
     */
    fun insert(entry: MemoryEntry): MemoryEntry

    /**
     * Find entry by id
     */
    fun findById(id: Long): MemoryEntry?

    /**
     * List entries for a user, optionally filtered by type
     *
     * @param userId Owner user ID
     * @param type Optional type filter
     * @param activeOnly If true, only return active entries
     * @param limit Maximum entries to return
     * @return Entries ordered by updatedAt DESC
     */
    fun listByUser(
        userId: Long,
        type: LongTermMemoryType? = null,
        activeOnly: Boolean = true,
        limit: Int = 50
    ): List<MemoryEntry>

    /**
     * Search entries by keyword in title or content
     *
     * @param userId Owner user ID
     * @param keyword Search term (LIKE match)
     * @param limit Maximum entries to return
     * @return Matching active entries ordered by updatedAt DESC
     */
    fun searchByKeyword(userId: Long, keyword: String, limit: Int = 10): List<MemoryEntry>

    /**
     * Deactivate (soft-delete) a specific entry
     *
     * @param id Entry ID
     * @return true if entry was found and deactivated
     */
    fun deactivate(id: Long): Boolean

    /**
     * Deactivate all entries for a user
     *
     * @param userId Owner user ID
     * @return Number of entries deactivated
     */
    fun deactivateAllByUser(userId: Long): Int

    /**
     * Delete all entries for a user (hard-delete)
     *
     * @param userId Owner user ID
     * @return Number of entries deleted
     */
    fun deleteAllByUser(userId: Long): Int

    /**
     * Count active entries for a user
     */
    fun countActiveByUser(userId: Long): Int

    // =========================================================================
    // Embedding Sync
    // =========================================================================

    /**
     * Mark a memory entry as synced to the embedding index.
     *
     * @param id Entry ID
     * @return true if updated
     */
    fun markEmbeddingSynced(id: Long): Boolean

    /**
     * List active entries that have not been synced to the embedding index.
     *
     * @param limit Maximum entries to return
     * @return Unsynced entries ordered by createdAt ASC
     */
    fun listUnsyncedEntries(limit: Int = 100): List<MemoryEntry>

    /**
     * List active entries within a date range.
     *
     * @param userId Owner user ID
     * @param type Optional type filter
     * @param from Start timestamp (inclusive, epoch ms)
     * @param to End timestamp (inclusive, epoch ms)
     * @param limit Maximum entries to return
     * @return Entries ordered by createdAt DESC
     */
    fun listByDateRange(
        userId: Long,
        type: LongTermMemoryType? = null,
        from: Long,
        to: Long,
        limit: Int = 50
    ): List<MemoryEntry>
}
